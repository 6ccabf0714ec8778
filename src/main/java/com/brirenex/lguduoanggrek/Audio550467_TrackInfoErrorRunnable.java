package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class Audio550467_TrackInfoErrorRunnable implements Runnable {
	final Audio550467 this$0;

	Audio550467_TrackInfoErrorRunnable(Audio550467 activity) {
		this.this$0 = activity;
	}

	@Override
	final public void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
