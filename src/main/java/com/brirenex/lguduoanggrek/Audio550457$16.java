package com.brirenex.lguduoanggrek;

final class Audio550457$16 implements StreamInfoTask.DownloadListener {
	final Audio550457 owner;
	final AudioItem item;
	Audio550457$16(final Audio550457 this$0, AudioItem item) {
		owner = this$0; this.item = item; }
	@Override
	public final void onComplete(DownloadResult result) {
		owner.finishTrackInfo(item, result); }
	@Override
	public final void onStatus(String html, int resCode) {
		// Only codes -3 and -1 store the page text for the owner. Other codes are ignored.
		if (resCode == -3 || resCode == -1) {
			owner.lastErrorHtml = html;
		}
	}
}
