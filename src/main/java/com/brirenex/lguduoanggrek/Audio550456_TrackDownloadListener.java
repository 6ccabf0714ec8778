/*
 * Receives an AudioLoader outcome for one item: success is forwarded, and some failures record
 * their html argument on the activity.
 */
package com.brirenex.lguduoanggrek;

/**
 * Passes the loaded audio for item back to Audio550456 through showTrackInfo.
 */
final class Audio550456_TrackDownloadListener implements com.brirenex.lguduoanggrek.AudioLoader.AudioLoadListener {
	final Audio550456 outer;
	final AudioItem item;
	
	Audio550456_TrackDownloadListener(Audio550456 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onAudioLoaded(AudioResult result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 are kept; any other error code leaves lastHtml as it was.
		if((code == -3) || (code == -1)) {
			outer.lastHtml = html;
		}
	}
}
