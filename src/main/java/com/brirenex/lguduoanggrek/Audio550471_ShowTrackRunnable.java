package com.brirenex.lguduoanggrek;

/*
 * Shows the track info dialog filled only with the item's own title and description.
 */
final class Audio550471_ShowTrackRunnable implements Runnable
{

    final Audio550471 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // Unlike the callback path, artist, album, year and comment are always empty here.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio550471_ShowTrackRunnable(Audio550471 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
