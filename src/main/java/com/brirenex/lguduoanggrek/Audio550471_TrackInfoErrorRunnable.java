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
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio550471_TrackInfoErrorRunnable(Audio550471 audio)
    {
        outer = audio;
    }
}
