package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class Audioplayer_1600045704_b16713635f_TrackInfoErrorRunnable
	implements Runnable
{

	Audioplayer_1600045704_b16713635f_TrackInfoErrorRunnable(Audioplayer_1600045704_b16713635f audioplayer_1600045704_b16713635f)
	{
		this$0 = audioplayer_1600045704_b16713635f;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

	final Audioplayer_1600045704_b16713635f this$0;
}
