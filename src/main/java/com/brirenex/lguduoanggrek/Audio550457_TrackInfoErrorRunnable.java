/*
 * Reports a failed track-info lookup: dialog 3 is removed, then a long toast says the track info
 * could not be got.
 */
package com.brirenex.lguduoanggrek;

import android.widget.Toast;

//INFO UNAVAILABLE
final class Audio550457_TrackInfoErrorRunnable implements Runnable {
	final Audio550457 owner;
	Audio550457_TrackInfoErrorRunnable(final Audio550457 activity) { owner = activity; }
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
