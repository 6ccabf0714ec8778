/*
 * Receives looked-up track info for one item and shows it in the activity's dialog 2, after
 * removing dialog 3 and clearing the pending task and item. The title and description come from
 * the item; artist, album and year come from the result, or are blanked when it is null.
 */
package com.brirenex.lguduoanggrek;

final class TrackInfoLoadedHandler implements TrackInfoListener {
	final AudioItem item;
	final Audio550468 activity;

	TrackInfoLoadedHandler(Audio550468 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingItem = null;

		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// A fresh result opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
