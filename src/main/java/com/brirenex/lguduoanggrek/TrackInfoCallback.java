package com.brirenex.lguduoanggrek;

/**
 * File-tag step of Audio550458's track-info flow: the tags read go to the dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {

	final Audio550458 audio;
	final AudioItem currentItem;

	TrackInfoCallback(Audio550458 audio, AudioItem currentItem) {
		this.audio = audio;
		this.currentItem = currentItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = currentItem.title;
		// A null info leaves artist, album and year blank, so values from a previous track are not
		// shown.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = currentItem.description;
		// The new dialog opens at its top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
