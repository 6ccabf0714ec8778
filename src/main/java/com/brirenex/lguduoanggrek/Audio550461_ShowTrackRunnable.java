/*
 * Opens dialog 2 for an item that has no fetched details. It first removes dialog 3, then copies
 * only the item's title and description and leaves the other fields empty.
 */
package com.brirenex.lguduoanggrek;

final class Audio550461_ShowTrackRunnable
    implements Runnable
{

    final Audio550461 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Both references are cleared, so neither the finished request nor its item is still held
        // as pending.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio550461_ShowTrackRunnable(Audio550461 audio550461, AudioItem audioitem)
    {
        activity = audio550461;
        item = audioitem;
    }
}
