package com.brirenex.lguduoanggrek;

/**
 * Fallback that shows the panel with only the item's title and description; every lookup field is
 * cleared.
 */
final class Audio550460_ShowTrackRunnable implements Runnable {
    final Audio550460 this$0;
    final AudioItem val$item;

    Audio550460_ShowTrackRunnable(Audio550460 audio550460, AudioItem audioitem)
    {
        this$0 = audio550460;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
