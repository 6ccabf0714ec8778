package com.brirenex.lguduoanggrek;

/**
 * Receives the tags of a track on the main thread.
 */
public interface TrackInfoListener {

    /** info is null when the file could not be read or carries no tags. */
    void onTrackInfo(TrackInfo info);
}
