/*
 * Opens dialog 2 for an item using only its own title and description. Before that it removes
 * dialog 3 and clears the pending item and task, then empties artist, album, year and shoutcast.
 */
package com.brirenex.lguduoanggrek;

final class Audio550464_ShowTrackRunnable implements Runnable {

	Audio550464_ShowTrackRunnable(Audio550464 instance,
		AudioItem item) {
		this.audio = instance;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	private final Audio550464 audio;
	private final AudioItem item;
}
