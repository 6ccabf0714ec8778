/*
 * Shows fetched details for one item. It removes dialog 3, clears pendingTrackInfoItem and
 * trackInfoTask, fills the track info fields and opens dialog 2.
 */
package com.brirenex.lguduoanggrek;

final class Audio550464_TrackInfoCallback implements TrackInfoListener {

	Audio550464_TrackInfoCallback(Audio550464 instance,
		AudioItem item) {
		this.audio = instance;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	private final Audio550464 audio;
	private final AudioItem item;
}
