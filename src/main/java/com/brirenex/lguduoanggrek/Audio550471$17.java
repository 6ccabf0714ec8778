package com.brirenex.lguduoanggrek;

/**
 * Fills the track info fields from the received track info (or empty values) and shows the
 * track info dialog.
 */
final class Audio550471$17 implements TrackInfoCallback
{
    
    final Audio550471 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio550471.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null trackinfo gives empty strings, so values from an earlier track never carry over.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always cleared, even when trackinfo is present.
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audio550471.access$5100(this$0);
        // Set before access$5500 here, whereas Audio550471$18 calls access$5500 first.
        this$0.showingTrackInfo = true;
        Audio550471.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio550471$17(Audio550471 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
