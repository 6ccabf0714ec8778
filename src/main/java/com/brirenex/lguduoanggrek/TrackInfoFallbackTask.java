/*
 * Shows the track-info dialog for an item without looked-up metadata: it clears the pending task
 * and item, fills the title and description from the item, blanks the other fields, resets
 * scrolling and opens dialog 2.
 */
package com.brirenex.lguduoanggrek;

final class TrackInfoFallbackTask implements Runnable {
	final AudioItem item;
	final Audio550468 activity;

	TrackInfoFallbackTask(Audio550468 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingItem = null;

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
