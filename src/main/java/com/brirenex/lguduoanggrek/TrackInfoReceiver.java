/*
 * Listener that loads one item's track-info result into its owner, then shows dialog 2 after
 * closing dialog 3 and clearing the pending request. Title and description always come from the
 * item, and the shoutcast text and scroll position are reset.
 */
package com.brirenex.lguduoanggrek;

final class TrackInfoReceiver implements TrackInfoListener {
	final private Audio550473 owner;
	final private AudioItem item;
	
	TrackInfoReceiver(final Audio550473 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving values from an earlier
		// track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
