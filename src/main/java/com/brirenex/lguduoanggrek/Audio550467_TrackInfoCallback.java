/*
 * Takes the track-info result for one captured AudioItem, stores it in Audio550467's track-info
 * fields and swaps dialog 3 for dialog 2.
 */
package com.brirenex.lguduoanggrek;

final class Audio550467_TrackInfoCallback implements TrackInfoListener {
	final Audio550467 outer;
	final AudioItem audioItem;

	Audio550467_TrackInfoCallback(Audio550467 activity,
			AudioItem audioItem) {
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrackItem = null;
		this.outer.trackInfoTitle = this.audioItem.title;
		// A null trackInfo still opens the panel, with artist, album and year as empty strings
		// rather than nulls.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Shoutcast is always cleared because this listener has no value for it, and the title and
		// description always come from the item.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
