/*
 * Hands a loaded result for its track to the activity's showTrackInfo. An error stores the given
 * string in lastInfoUrl only for codes -3 and -1, and all other codes are ignored.
 */
package com.brirenex.lguduoanggrek;

final class Audio550474_TrackDownloadListener implements AudioLoader.AudioLoadListener {
    final Audio550474 outer;

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastInfoUrl = s;
        }
    }

    @Override
    public final void onAudioLoaded(AudioResult result) {
        outer.showTrackInfo(track, result);
    }

    Audio550474_TrackDownloadListener(Audio550474 audio550474,
                          AudioItem audioitemhd2) {
        outer = audio550474;
        track = audioitemhd2;
    }
    final AudioItem track;
}
