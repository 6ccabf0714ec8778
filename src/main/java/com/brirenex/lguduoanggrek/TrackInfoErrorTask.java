/*
 * Removes the activity's dialog 3, then shows a long toast saying that track info could not be
 * fetched.
 */
package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio550468 activity;

	TrackInfoErrorTask(Audio550468 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}

}
