package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio550458 audio;

	TrackInfoErrorRunnable(Audio550458 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
