package com.brirenex.lguduoanggrek;

final class Audio550457_TrackDownloadListener implements AudioLoader.AudioLoadListener {
	final Audio550457 owner;
	final AudioItem item;
	Audio550457_TrackDownloadListener(final Audio550457 activity, AudioItem item) {
		owner = activity; this.item = item; }
	@Override
	public final void onAudioLoaded(AudioResult result) {
		owner.showTrackInfo(item, result); }
	@Override
	public final void onError(String html, int resCode) {
		// Only codes -3 and -1 (no usable status page) store the stream url for the owner, which
		// then skips that stream's fetch. Other codes are ignored.
		if (resCode == -3 || resCode == -1) {
			owner.lastErrorHtml = html;
		}
	}
}
