/*
 * Fills the track info fields of the outer object from the item alone. It removes dialog 3, clears
 * metadataTask and pendingItem, empties artist, album, year and shoutcast, resets the scroll
 * position to 0 and opens dialog 2.
 */
package com.brirenex.lguduoanggrek;

final class Audio550460_ShowTrackRunnable implements Runnable {
    final Audio550460 outer;
    final AudioItem item;

    Audio550460_ShowTrackRunnable(Audio550460 audio550460, AudioItem audioitem)
    {
        outer = audio550460;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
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
