/*
 * Runs when a track info request for one item finishes. It closes dialog 3 and clears
 * trackInfoTask and pendingTrackInfoItem before any field is written and dialog 2 is opened.
 */
package com.brirenex.lguduoanggrek;

/**
 * Fills the track info fields from the received track info (or empty values) and shows the
 * track info dialog.
 */
final class Audio550471_TrackInfoCallback implements TrackInfoListener
{
    
    final Audio550471 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        // Title and description always come from the item. Only artist, album and year depend on
        // whether trackinfo is null.
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both paths, and the scroll position restarts at 0.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio550471_TrackInfoCallback(Audio550471 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
