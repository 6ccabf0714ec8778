package com.brirenex.lguduoanggrek;

/**
 * Same sequence as Audio550462$17 but without track info: every field except title and description
 * is blanked.
 */
final class Audio550462$18 implements Runnable {
    final Audio550462 owner;
    final AudioItem item;

    Audio550462$18(Audio550462 audio550462, AudioItem audioItem) {
        this.owner = audio550462;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio550462.access$5300(this.owner);
        // Unlike Audio550462$17, this call runs before the fields are filled in.
        Audio550462.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio550462.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
