package com.brirenex.lguduoanggrek;

/**
 * File-tag step of Audio550463's track-info flow: the tags read go to the dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoListener {

    TrackInfoLoadedCallback(Audio550463 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed and the finished lookup cleared before dialog 2 opens.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackinfo != null) {
            this.owner.trackInfoArtist = trackinfo.artist;
            this.owner.trackInfoAlbum = trackinfo.album;
            this.owner.trackInfoYear = trackinfo.year;
        } else {
            // Blank values are used so nothing from a previously shown track remains.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The new dialog opens at its top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio550463 owner;
    final AudioItem item;
}
