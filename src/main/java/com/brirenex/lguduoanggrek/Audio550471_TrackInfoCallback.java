package com.brirenex.lguduoanggrek;

/**
 * Fills the track info fields from the received track info (or empty values) and shows the
 * track info dialog.
 */
final class Audio550471_TrackInfoCallback implements TrackInfoListener
{
    
    final Audio550471 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo gives empty strings, so values from an earlier track never carry over.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The comment is always cleared, even when trackinfo is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio550471_TrackInfoCallback(Audio550471 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
