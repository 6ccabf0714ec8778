package com.brirenex.lguduoanggrek;

/**
 * Implemented by the holder of the current cache (AudioCacheService).
 */
public interface CacheDownloadHolder {

    /** Told each time an entry's state is set. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
