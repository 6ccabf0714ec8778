package com.brirenex.lguduoanggrek;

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
        this.owner.unlockOrientation();
        this.owner.lockOrientation();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoBindValues();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio550463 owner;
    final AudioItem item;
}
