/*
 * Turns one item's tag-reading result into Audio550456's track info, clears the pending fetch
 * state, and opens dialog 2.
 */
package com.brirenex.lguduoanggrek;

final class Audio550456_TrackInfoCallback implements TrackInfoListener {
	final Audio550456 outer;
	final AudioItem item;
	
	Audio550456_TrackInfoCallback(Audio550456 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// Null means no tags, as AssetMetadataTask sends for a file it cannot parse; blanks then
		// replace any earlier track's values.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
