package com.brirenex.lguduoanggrek;

/**
 * Callback for loading audio for one item; the item is captured when the callback is created.
 */
final class Audio550460_TrackDownloadListener implements AudioLoader.AudioLoadListener {
    final Audio550460 outer;
    final AudioItem item;

    Audio550460_TrackDownloadListener(Audio550460 audio550460, AudioItem audioitem)
    {
        outer = audio550460;
        item = audioitem;
    }

    @Override
    public final void onAudioLoaded(AudioResult audioresult) {
        outer.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the requested url on the outer object as the last one
        // without a usable status page; other errors are dropped.
        if(code == -3 || code == -1)
            outer.lastHtml = url;
    }
}
