/*
 * Failure path of an Audio550461 track-info lookup: it closes dialog 3 and shows a long toast, and
 * leaves dialog 2 and the track-info fields untouched.
 */
package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class Audio550461_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio550461 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();                                           
    }

    Audio550461_TrackInfoErrorRunnable(Audio550461 audio550461)
    {
        activity = audio550461;
    }
}
