package com.brirenex.lguduoanggrek;

import android.text.Html;

/**
 * What a SHOUTCAST v1 server reports about a live stream on its /7.html status page: status
 * (non-zero = online), listener counts, bitrate and the song now playing.
 */
public class AudioResult {

    private static final AudioResult EMPTY = new AudioResult("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    AudioResult(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The song now playing, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared "no server data" result; callers compare it with ==. */
    public static AudioResult empty() {
        return EMPTY;
    }

    /**
     * Parses a /7.html page, "current,status,peak,max,unique,bitrate,song title", possibly wrapped
     * in html/body tags; the song title may itself contain commas and entities. Returns null when
     * the page is not in that form.
     */
    static AudioResult parse(String page) {
        String text = Html.fromHtml(page).toString().trim();
        String[] parts = text.split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        AudioResult result = new AudioResult(parts.length == 7 ? parts[6].trim() : "");
        result.currentListeners = numbers[0];
        result.status = numbers[1];
        result.peakListeners = numbers[2];
        result.maxListeners = numbers[3];
        result.uniqueListeners = numbers[4];
        result.bitrate = numbers[5];
        return result;
    }
}
