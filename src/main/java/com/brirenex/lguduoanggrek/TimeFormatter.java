package com.brirenex.lguduoanggrek;

import java.util.Locale;

/**
 * Formats playback times for the seek bar labels.
 */
public class TimeFormatter {

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on (0 gives "0:00"). */
    public static String format(int ms) {
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
