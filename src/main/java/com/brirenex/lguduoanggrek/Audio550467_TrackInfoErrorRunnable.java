/*
 * Failure path of a track-info lookup: it closes dialog 3 and shows a long toast, and opens no
 * panel.
 */
package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class Audio550467_TrackInfoErrorRunnable implements Runnable {
	final Audio550467 outer;

	Audio550467_TrackInfoErrorRunnable(Audio550467 activity) {
		this.outer = activity;
	}

	@Override
	final public void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
