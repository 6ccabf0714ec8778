package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class Audio550456_TrackInfoErrorRunnable implements Runnable {
	final Audio550456 outer;
	
	Audio550456_TrackInfoErrorRunnable(Audio550456 activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first so it does not stay over the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
