/*
 * Fills Audio550462's track-info fields from an AudioItem alone and opens dialog 2 in place of
 * dialog 3.
 */
package com.brirenex.lguduoanggrek;

/**
 * Same sequence as Audio550462_TrackInfoCallback but without track info: every field except title and description
 * is blanked.
 */
final class Audio550462_ShowTrackRunnable implements Runnable {
    final Audio550462 owner;
    final AudioItem item;

    Audio550462_ShowTrackRunnable(Audio550462 audio550462, AudioItem audioItem) {
        this.owner = audio550462;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The lookup task and pending item are cleared along with dialog 3, so the owner holds no
        // unfinished lookup once the panel shows.
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position starts at 0, so the new item's text does not open at an earlier
        // item's offset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
