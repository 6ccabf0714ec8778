package com.brirenex.lguduoanggrek;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows only a long toast; no track-info panel is opened.
 */
final class Audio550460_TrackInfoErrorRunnable implements Runnable {
    final Audio550460 this$0;

    Audio550460_TrackInfoErrorRunnable(Audio550460 audio550460)
    {
        this$0 = audio550460;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
