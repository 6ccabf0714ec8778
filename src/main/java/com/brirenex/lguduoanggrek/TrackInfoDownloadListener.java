package com.brirenex.lguduoanggrek;

/**
 * Live-stream step of Audio550463's track-info flow: the status page result goes to the dialog.
 */
final class TrackInfoDownloadListener implements AudioLoader.AudioLoadListener {

    TrackInfoDownloadListener(Audio550463 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onAudioLoaded(AudioResult downloadresult) {
        // Results go straight to the owner's track-info dialog for this item.
        this.owner.showTrackInfo(this.item, downloadresult);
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
