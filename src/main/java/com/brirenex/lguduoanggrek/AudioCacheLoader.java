/*
 * Runs on the IntentService worker thread, one intent at a time. It loads the named cache file,
 * hands the map to AudioCacheService and reports the outcome by local broadcast.
 */
package com.brirenex.lguduoanggrek;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a saved AudioCacheMap from an app-private file, registers it with
 * AudioCacheService.putCache under the file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The result word is appended to this prefix, so each outcome has its own action, for example
     * BROADCAST + "LOADED".
     */
    private static final String BROADCAST = "com.brirenex.lguduoanggrek.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.brirenex.lguduoanggrek.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brirenex.lguduoanggrek.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // unreadable, wrong format or no file name
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed so a receiver can tell which load finished. It is null when the
        // request carried none.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The request's flag is echoed back unchanged, and it is false when it was absent.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
