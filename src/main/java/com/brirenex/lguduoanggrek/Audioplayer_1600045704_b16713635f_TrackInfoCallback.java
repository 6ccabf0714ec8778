/*
 * Fills the player's track-info fields when info for one item arrives, then shows dialog 2. It
 * first removes dialog 3 and clears pendingTask and pendingItem. It takes title and description
 * from the item and the other fields from the TrackInfo. It resets trackInfoScrollY to 0 and sets
 * showingTrackInfo before calling showDialog.
 */
package com.brirenex.lguduoanggrek;

final class Audioplayer_1600045704_b16713635f_TrackInfoCallback
	implements TrackInfoListener
{

	Audioplayer_1600045704_b16713635f_TrackInfoCallback(Audioplayer_1600045704_b16713635f audioplayer_1600045704_b16713635f, AudioItem audiofile)
	{
		outer = audioplayer_1600045704_b16713635f;
		item = audiofile;
	}

	@Override
	public final void onTrackInfo( final TrackInfo ti )
	{
		outer.removeDialog( 3 );
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// With no TrackInfo, artist, album and year become empty strings. The shoutcast status is
		// always cleared.
		if( ti != null )
		{
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}

	final AudioItem item;
	final Audioplayer_1600045704_b16713635f outer;
}
