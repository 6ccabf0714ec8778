/*
 * Shows an item's track info without tags: clears the pending fetch state, fills only title and
 * description, then opens dialog 2.
 */
package com.brirenex.lguduoanggrek;

final class Audio550456_ShowTrackRunnable implements Runnable {
	final Audio550456 outer;
	final AudioItem item;
	
	Audio550456_ShowTrackRunnable(Audio550456 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// These fields are shared across lookups, so blanking them keeps an earlier track's tags
		// from showing.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
