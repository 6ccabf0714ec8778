package com.brirenex.lguduoanggrek;

import android.content.Context;

/**
 * Player preferences read by the audio screens when they start.
 */
public class PodcastPreferences {

    /** The player type to use; there is no setting, so it is always STREAM. */
    public static PlayerType getPlayerType(Context ctx) {
        return PlayerType.STREAM;
    }
}
