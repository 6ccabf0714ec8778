/*
 * Shows fetched track info for one item in the activity's track info dialog. It removes dialog 3
 * and clears trackInfoTask and pendingTrackItem first. Title and description then come from the
 * item, and artist, album and year come from the info.
 */
package com.brirenex.lguduoanggrek;

final class Audio550461_TrackInfoCallback
    implements TrackInfoListener
{

    final Audio550461 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null info still opens dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if(trackInfo != null) {
        	activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;        	
        }
        else {
        	activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = ""; 
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio550461_TrackInfoCallback(Audio550461 audio550461, AudioItem audioitem)
    {
        activity = audio550461;
        item = audioitem;
    }
}
