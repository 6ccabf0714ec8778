package com.brirenex.lguduoanggrek;

final class Audio550460_TrackInfoCallback implements TrackInfoListener {
    final Audio550460 this$0;
    final AudioItem val$item;

    Audio550460_TrackInfoCallback(Audio550460 audio550460, AudioItem audioitem)
    {
        this$0 = audio550460;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the finished task and pending item are cleared before the panel
        // is filled, so a rotation does not fetch again.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Null track info still shows the panel, with empty artist, album and year. Title and
        // description always come from the item.
        if(trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
