package com.brirenex.lguduoanggrek;

import android.widget.Toast;

/*
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */

final class Audio550471_TrackInfoErrorRunnable implements Runnable
{

    final Audio550471 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio550471_TrackInfoErrorRunnable(Audio550471 audio)
    {
        outer = audio;
    }
}
