/*
 * Writes a registered AudioCacheMap to a file on a worker thread and reports the outcome by local
 * broadcast. onStartCommand puts the service in the foreground on the main thread before the
 * IntentService queues the intent. onHandleIntent then looks up the map by the filename extra,
 * writes it, and broadcasts the outcome with the filename. AudioCacheUpdater calls
 * showNotification too.
 */
package com.brirenex.lguduoanggrek;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Saves the AudioCacheMap registered under FILENAME (AudioCacheService.getCache) to that
 * app-private file and broadcasts SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The result word, SAVED or ERROR, is appended to this prefix, giving receivers two distinct
     * actions to filter on.
     */
    private static final String BROADCAST = "com.brirenex.lguduoanggrek.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.brirenex.lguduoanggrek.extra.FILENAME";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x5341;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground with a "downloading" notification, as a service started
     * with startForegroundService must. The channel is the one AudioCacheService uses.
     */
    static void showNotification(Service service, int id) {
        // Channels exist only from API 26; creating a channel whose id already exists just updates
        // its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle(service.getString(R.string.status_downloading))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued, so startForeground is called promptly
        // on the main thread.
        showNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays when getCache returns null or write throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                // reported as ERROR
            }
        }
        // The action carries only the result, so receivers match a broadcast to its save by the
        // filename extra.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
