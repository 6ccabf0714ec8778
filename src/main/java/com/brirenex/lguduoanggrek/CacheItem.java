package com.brirenex.lguduoanggrek;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cache or playback state of a track, and the file it was
 * downloaded to. Screens only read the public fields; AudioCacheMap writes them.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final CacheItem EMPTY = new CacheItem();

    /** Cache or playback state of the track. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** Name of the cached file, without its folder ("" when there is none). */
    public String fileName = "";
    /** True once a downloaded file is registered for the track. */
    public boolean cached;
    /** Full path of the cached file ("" when there is none). */
    String fullPath = "";
    /** Stored resume position in milliseconds. */
    int value;

    /** The shared entry returned for unknown keys. Callers must not change it. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /** Returns a field-by-field copy. */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.cached = cached;
        item.fullPath = fullPath;
        item.value = value;
        return item;
    }
}
