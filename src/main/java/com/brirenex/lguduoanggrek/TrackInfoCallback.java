package com.brirenex.lguduoanggrek;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio550458 audio;
	final AudioItem currentItem;

	TrackInfoCallback(Audio550458 audio, AudioItem currentItem) {
		this.audio = audio;
		this.currentItem = currentItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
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
		// Fields are filled before populateTrackInfo reads them.
		audio.populateTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
