package com.brirenex.lguduoanggrek;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

    TrackInfoDownloadListener(Audio550463 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        // Results go straight into the owner's cache for this item.
        this.owner.addTrackInfoToCache(this.item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
            this.owner.lastBadHtml = s;
    }

    final Audio550463 owner;
    final AudioItem item;
}
