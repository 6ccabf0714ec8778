package com.brirenex.lguduoanggrek;

/**
 * Live-stream step of Audio550458's track-info flow: the status page result goes to the dialog.
 */
final class TrackDownloadListener implements AudioLoader.AudioLoadListener {

	final Audio550458 audio;
	final AudioItem currentItem;

	TrackDownloadListener(Audio550458 audio, AudioItem currentItem) {
		this.audio = audio;
		this.currentItem = currentItem;
	}

	@Override
	public final void onAudioLoaded(AudioResult result) {
		audio.showTrackInfo(currentItem, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 keep the message in lastErrorHtml; any other code is dropped.
		if (errorCode == -3
		|| errorCode == -1) {
			audio.lastErrorHtml = message;
		}
	}
}
