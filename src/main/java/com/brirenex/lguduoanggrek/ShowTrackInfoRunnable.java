package com.brirenex.lguduoanggrek;

/**
 * Step of Audio550463's track-info flow for an asset that cannot be opened: the dialog shows the
 * item alone.
 */
final class ShowTrackInfoRunnable implements Runnable {

    ShowTrackInfoRunnable(Audio550463 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the track dialog from the item alone. Artist, album and year stay blank because
        // nothing was fetched.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio550463 owner;
    final AudioItem item;
}
