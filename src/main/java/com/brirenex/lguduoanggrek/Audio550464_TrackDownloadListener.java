package com.brirenex.lguduoanggrek;

/**
 * Listener for one track. On success it shows the track info; on error it keeps the url as the last
 * bad one only for codes -3 and -1 and ignores all other errors.
 */
final class Audio550464_TrackDownloadListener implements AudioLoader.AudioLoadListener {

	Audio550464_TrackDownloadListener(Audio550464 instance, 
		AudioItem item) {
		this.audio = instance;
		this.item = item;
	}
	@Override
	public final void onAudioLoaded(AudioResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || 
			errorCode == -1) {
			audio.lastBadHtml = url;
		}
	}
	private final AudioItem item;
	private final Audio550464 audio;
}
