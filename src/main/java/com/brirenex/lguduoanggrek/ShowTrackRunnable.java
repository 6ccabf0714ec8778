package com.brirenex.lguduoanggrek;

/**
 * Step of Audio550458's track-info flow for an asset that cannot be opened: the dialog shows the
 * item alone.
 */
final class ShowTrackRunnable implements Runnable {

	final Audio550458 audio;
	final AudioItem currentItem;

	ShowTrackRunnable(Audio550458 audio, AudioItem currentItem) {
		this.audio = audio;
		this.currentItem = currentItem;
	}

	@Override
	public final void run() {
		// Shows only the item's title and description; artist, album, year and shoutcast are left
		// blank.
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = currentItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = currentItem.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
