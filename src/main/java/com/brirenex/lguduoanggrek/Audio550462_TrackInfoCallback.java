/*
 * Turns a track info reply into the owner's track info dialog. It removes dialog 3, drops infoTask
 * and pendingItem, sets every display field and then opens dialog 2.
 */
package com.brirenex.lguduoanggrek;

final class Audio550462_TrackInfoCallback implements TrackInfoListener {
    final Audio550462 owner;
    final AudioItem item;

    Audio550462_TrackInfoCallback(Audio550462 audio550462, AudioItem audioItem) {
        this.owner = audio550462;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // With null info, artist, album and year become empty strings. Title and description
        // always come from the item, and shoutcast is always blank.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
