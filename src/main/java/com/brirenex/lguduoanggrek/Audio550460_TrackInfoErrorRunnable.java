/*
 * Removes dialog 3 from the outer object and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class Audio550460_TrackInfoErrorRunnable implements Runnable {
    final Audio550460 outer;

    Audio550460_TrackInfoErrorRunnable(Audio550460 audio550460)
    {
        outer = audio550460;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
