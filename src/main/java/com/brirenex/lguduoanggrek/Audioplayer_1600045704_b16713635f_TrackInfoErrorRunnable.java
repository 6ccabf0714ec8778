/*
 * Removes dialog 3 from the outer activity and shows a long toast saying track info could not be
 * fetched. Toast.makeText needs a Looper thread, so this must run on one.
 */
package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class Audioplayer_1600045704_b16713635f_TrackInfoErrorRunnable
	implements Runnable
{

	Audioplayer_1600045704_b16713635f_TrackInfoErrorRunnable(Audioplayer_1600045704_b16713635f audioplayer_1600045704_b16713635f)
	{
		outer = audioplayer_1600045704_b16713635f;
	}

	@Override
	public final void run()
	{
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

	final Audioplayer_1600045704_b16713635f outer;
}
