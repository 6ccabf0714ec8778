/*
 * Passes a loaded result for one item to the activity's showTrackInfo. On error it may store the
 * given html as lastBadHtml.
 */
package com.brirenex.lguduoanggrek;

final class Audio550461_TrackDownloadListener
    implements AudioLoader.AudioLoadListener
{

    final Audio550461 activity;
    final AudioItem item;

    @Override
    public final void onAudioLoaded(AudioResult audioresult)
    {
        activity.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 reach the assignment. Every other code leaves lastBadHtml
        // unchanged.
        switch(code)
        {
        case -3:    
        case -1:  
        	activity.lastBadHtml = html;
            break;
        }
    }

    Audio550461_TrackDownloadListener(Audio550461 audio550461, AudioItem audioitem)
    {
    	activity = audio550461;
    	item = audioitem;
    }
}
