/*
 * Forwards an audio load result for one item to the activity's track-info display, and on an error
 * with status -3 or -1 keeps the returned HTML in the activity's lastBadHtml.
 */
package com.brirenex.lguduoanggrek;

final class ItemLoadListener implements AudioLoader.AudioLoadListener {
	final AudioItem item;
	final Audio550468 activity;

	ItemLoadListener(Audio550468 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onAudioLoaded(AudioResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String lastBadHtml, int status) {
		if (status == -3
				|| status == -1) {
			activity.lastBadHtml = lastBadHtml;
		}
	}

}
