/*
 * Posted runnable that closes the progress dialog and opens the track-info dialog with only the
 * item's title and description, used when an asset file cannot be opened.
 */
package com.brirenex.lguduoanggrek;

final class Audioplayer_1600045704_b16713635f_ShowTrackRunnable
	implements Runnable
{

	Audioplayer_1600045704_b16713635f_ShowTrackRunnable(Audioplayer_1600045704_b16713635f audioplayer_1600045704_b16713635f, AudioItem audiofile)
	{
		outer = audioplayer_1600045704_b16713635f;
		item = audiofile;
	}

	@Override
	public final void run()
	{
		// Ids 3 and 2 are the activity's progress and track-info dialogs.
		outer.removeDialog( 3 );
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Set before showDialog, since onPrepareDialog fills the view only while this is true.
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}

	final AudioItem item;
	final Audioplayer_1600045704_b16713635f outer;
}
