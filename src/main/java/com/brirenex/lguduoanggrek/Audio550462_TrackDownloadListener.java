package com.brirenex.lguduoanggrek;

/**
 * Load callback for one AudioItem. Results are passed to the owner together with the item they
 * belong to.
 */
final class Audio550462_TrackDownloadListener implements AudioLoader.AudioLoadListener {
    final Audio550462 owner;
    final AudioItem item;

    Audio550462_TrackDownloadListener(Audio550462 audio550462, AudioItem audioItem) {
        this.owner = audio550462;
        this.item = audioItem;
    }

    @Override
    public final void onAudioLoaded(AudioResult audioResult) {
        this.owner.showTrackInfo(this.item, audioResult);
    }

    @Override
    public final void onError(String url, int error) {
        // Only these two error codes keep the requested url on the owner as the last one without
        // a usable status page; all other errors are dropped.
        if (error == -3 || error == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
