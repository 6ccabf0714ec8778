/*
 * Runnable that closes dialog 3 on its owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.brirenex.lguduoanggrek;

import android.widget.Toast;

final class TrackInfoFailure
               implements Runnable {
	final private Audio550473 owner;
	TrackInfoFailure(final Audio550473 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
