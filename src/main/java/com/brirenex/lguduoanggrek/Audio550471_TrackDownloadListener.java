package com.brirenex.lguduoanggrek;

/**
 * Hands the load result for a track over to the activity and keeps the message of certain errors.
 */
final class Audio550471_TrackDownloadListener implements AudioLoader.AudioLoadListener
{
    
    final Audio550471 outer;
    final AudioItem item;

    @Override
    public final void onAudioLoaded(AudioResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep their message in lastBadHtml; all other errors are
        // dropped.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    Audio550471_TrackDownloadListener(Audio550471 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
