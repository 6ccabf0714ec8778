/*
 * Shows an item's track info without tags on Audio550457: the loader and pending item are cleared,
 * only title and description are filled, and dialog 2 opens.
 */
package com.brirenex.lguduoanggrek;

final class Audio550457_ShowTrackRunnable implements Runnable {
	final Audio550457 owner;
	final AudioItem item;
	Audio550457_ShowTrackRunnable(final Audio550457 activity, AudioItem item) {
		owner = activity; this.item = item; }
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll starts at the top for the new item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
