package com.brirenex.lguduoanggrek;

/**
 * Cache settings. The app has no settings screen for them, so they are plain static flags that
 * tests may set.
 */
public class CachePreferences {

    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = false;

    /** Whether downloaded files are kept and used. */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** Whether queued downloads are queued again when the cache state is synchronised. */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
