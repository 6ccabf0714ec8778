package com.brirenex.lguduoanggrek;

/*
 * Shows the track info dialog filled only with the item's own title and description.
 */
final class Audio550471_ShowTrackRunnable implements Runnable
{

    final Audio550471 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Unlike the callback path, artist, album, year and comment are always empty here.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio550471_ShowTrackRunnable(Audio550471 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
