package com.brirenex.lguduoanggrek;

/*
 * Shows the track info dialog filled only with the item's own title and path.
 */
final class Audio550471$18 implements Runnable
{

    final Audio550471 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio550471.access$5300(this$0);
        Audio550471.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        // Unlike the callback path, artist, album, genre and comment are always empty here.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audio550471.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio550471$18(Audio550471 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
