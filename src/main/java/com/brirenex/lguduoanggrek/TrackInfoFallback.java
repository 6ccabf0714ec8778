/*
 * Runnable that closes dialog 3 on the owner, clears its pending track-info request, fills the
 * track-info fields from the item alone with artist, album, year and shoutcast blank, then resets
 * scrolling and shows dialog 2.
 */
package com.brirenex.lguduoanggrek;

final class TrackInfoFallback implements Runnable {
	final private Audio550473 owner;
	final private AudioItem item;
	
	TrackInfoFallback(final Audio550473 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fills the same fields TrackInfoReceiver does for a null result.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
	}
}
