/*
 * Takes the tags read for item, closes dialog 3, clears the owner's pending loader and item, fills
 * the owner's track-info fields and opens dialog 2.
 */
package com.brirenex.lguduoanggrek;

final class Audio550457_TrackInfoCallback implements TrackInfoListener {
	final Audio550457 owner;
	final AudioItem item;
	Audio550457_TrackInfoCallback(final Audio550457 activity, AudioItem item) {
		owner = activity; this.item = item; }
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null info still opens dialog 2, with artist, album and year blanked rather than left
		// from an earlier track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set only after every track-info field is filled.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
