package com.brirenex.lguduoanggrek;

import android.widget.Toast;

/**
 * Track-info step for a progress dialog with no pending item (Audio550458, Audio550463): closes
 * dialog 3 and says the info could not be got.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final AndromoActivity audio;

	TrackInfoErrorRunnable(AndromoActivity audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
