package com.brirenex.lguduoanggrek;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked cached
 * at PATH with state DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * saved one, else a new one), which is then saved. Broadcasts SAVED or ERROR with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.brirenex.lguduoanggrek.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.brirenex.lguduoanggrek.extra.";
    private static final int NOTIFICATION_ID = 0x5542;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setPath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(this, filename);
            result = "SAVED";
        } catch (Exception e) {
            // reported as ERROR
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
