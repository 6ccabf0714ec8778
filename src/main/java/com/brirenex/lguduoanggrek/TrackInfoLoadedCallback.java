package com.brirenex.lguduoanggrek;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    TrackInfoLoadedCallback(Audio550463 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed and its orientation lock released before dialog 2 takes a new lock.
        this.owner.removeDialog(3);
        this.owner.unlockOrientation();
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
        // Binding must follow all field assignments above.
        this.owner.trackInfoBindValues();
        this.owner.showingTrackInfo = true;
        this.owner.lockOrientation();
        this.owner.showDialog(2);
    }

    final Audio550463 owner;
    final AudioItem item;
}
