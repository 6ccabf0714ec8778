/*
 * Removes dialog 3 from the instance and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class Audio550464_TrackInfoErrorRunnable implements Runnable {

	Audio550464_TrackInfoErrorRunnable(Audio550464 instance) {
		this.audio = instance;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			com.brirenex.lguduoanggrek.R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
	private final Audio550464 audio;
}
