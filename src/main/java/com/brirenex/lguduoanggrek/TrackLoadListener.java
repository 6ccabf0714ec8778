package com.brirenex.lguduoanggrek;

/**
 * Hands the load result or error url for one item back to its Audio550473 owner.
 */
final class TrackLoadListener implements AudioLoader.AudioLoadListener {
	final private Audio550473 owner;
	final private AudioItem item;
	
	TrackLoadListener(final Audio550473 owner,
					  final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onAudioLoaded(final AudioResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String url,
							   final int code) {
		// the url is kept only for these error codes
		if (code == -3 || code == -1)
			owner.lastBad7Html = url;
	}
}
