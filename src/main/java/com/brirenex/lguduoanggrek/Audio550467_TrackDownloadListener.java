/*
 * Forwards a loaded result for its item to the activity's onTrackInfoLoaded. On error it keeps the
 * html in lastHtml only when the code is -3 or -1, and ignores all other codes.
 */
package com.brirenex.lguduoanggrek;

final class Audio550467_TrackDownloadListener implements AudioLoader.AudioLoadListener {
	final Audio550467 outer;
	final AudioItem audioItem;

	Audio550467_TrackDownloadListener(Audio550467 activity, AudioItem audioItem) {
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	final public void onAudioLoaded(AudioResult result) {
		this.outer.onTrackInfoLoaded(this.audioItem, result);
	}

	@Override
	final public void onError(String html, int error) {
		if (error == -3 || error == -1) {
			this.outer.lastHtml = html;
		}
	}
}
