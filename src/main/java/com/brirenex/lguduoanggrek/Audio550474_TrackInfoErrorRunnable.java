/*
 * Closes dialog 3 on the outer object and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class Audio550474_TrackInfoErrorRunnable implements Runnable {

    Audio550474_TrackInfoErrorRunnable(Audio550474 audio550474) {
        outer = audio550474;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio550474 outer;
}
