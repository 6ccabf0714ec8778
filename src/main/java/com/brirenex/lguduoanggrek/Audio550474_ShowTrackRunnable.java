/*
 * Shows the info dialog for a track that has no fetched details. It removes dialog 3, clears
 * infoTask and pendingItem, takes title and description from the track, empties the other fields,
 * resets infoScrollY and opens dialog 2.
 */
package com.brirenex.lguduoanggrek;

final class Audio550474_ShowTrackRunnable implements Runnable {

    Audio550474_ShowTrackRunnable(Audio550474 audio550474, AudioItem audioitemhd) {
        outer = audio550474;
        track = audioitemhd;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.infoTitle = track.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = track.description;
        outer.infoScrollY = 0;
        outer.showingInfo = true;
        outer.showDialog(2);
    }

    final Audio550474 outer;
    final AudioItem track;
}
