/*
 * Ends a failed track info request by removing the owner's dialog 3 and showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class Audio550462_TrackInfoErrorRunnable implements Runnable {
    final Audio550462 owner;

    Audio550462_TrackInfoErrorRunnable(Audio550462 audio550462) {
        this.owner = audio550462;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
