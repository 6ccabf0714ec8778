/*
 * Turns a finished info request for one track into the info dialog. Dialog 3 is removed, infoTask
 * and pendingItem are cleared, the info fields are filled and dialog 2 is opened.
 */
package com.brirenex.lguduoanggrek;

final class Audio550474_TrackInfoCallback implements TrackInfoListener {

    Audio550474_TrackInfoCallback(Audio550474 audio550474, AudioItem audioitemhd) {
        outer = audio550474;
        track = audioitemhd;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.infoTitle = track.title;
        // A null reply gives empty artist, album and year. Title and description come from the
        // track either way.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";

        }
        outer.infoShoutcast = "";
        outer.infoDescription = track.description;
        outer.infoScrollY = 0;
        outer.showingInfo = true;
        outer.showDialog(2);
    }

    final Audio550474 outer;
    final AudioItem track;
}
