package com.brirenex.lguduoanggrek;

final class Audio550460_TrackInfoCallback implements TrackInfoListener {
    final Audio550460 outer;
    final AudioItem item;

    Audio550460_TrackInfoCallback(Audio550460 audio550460, AudioItem audioitem)
    {
        outer = audio550460;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the finished task and pending item are cleared before the panel
        // is filled, so a rotation does not fetch again.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // Null track info still shows the panel, with empty artist, album and year. Title and
        // description always come from the item.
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
