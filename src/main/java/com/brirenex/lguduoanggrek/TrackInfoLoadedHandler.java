package com.brirenex.lguduoanggrek;

final class TrackInfoLoadedHandler implements TrackInfoListener {
	final AudioItem item;
	final Audio550468 activity;

	TrackInfoLoadedHandler(Audio550468 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.dismissProgress();

		activity.trackInfoTitle = item.title;
		// A null result clears artist, album and year so values from an earlier item do not show.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The text is refreshed before the dialog is shown, so the dialog opens with the new
		// fields.
		activity.refreshTrackInfoText();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoFlags();
		activity.showDialog(2);
	}

}
