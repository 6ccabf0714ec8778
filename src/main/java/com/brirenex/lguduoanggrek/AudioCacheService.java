/*
 * Keeps one audio cache map in memory as the current cache. Downloads, saves, loads and per-file
 * updates go out as intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, and their results come back as local broadcasts to four inner receivers.
 * Those receivers update item status and pass results on through LocalBroadcastManager, so only
 * receivers in this process hear them. A static registry maps cache file names to maps and
 * outlives the service instance. savingFilename, loadingFilename, pendingDownloads,
 * activeTaskCount and the change/save timestamps carry state between an outgoing intent and its
 * later result broadcast. Each download raises activeTaskCount and shows the foreground
 * notification, and each finished one lowers it; at zero the cache is saved if it changed.
 */
package com.brirenex.lguduoanggrek;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheDownloadHolder methods at the bottom act on currentCache and return empty defaults once
 * onDestroy has cleared it. Callers get at this instance through the binder returned by onBind.
 */
public class AudioCacheService extends Service implements CacheDownloadHolder {

    // maps cache filenames to audio caches
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * A null or empty name is ignored, and a null cache removes the entry instead of storing it.
     * For example, putCache("a", null) drops "a", and putCache("", map) does nothing. The registry
     * is created the first time a map is stored.
     */
    public static void putCache(String cacheFilename, AudioCacheMap cache) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(cacheFilename, cache);
                } else {
                    cacheRegistry.remove(cacheFilename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, for an unknown name, and before putCache has ever
     * stored anything.
     */
    public static AudioCacheMap getCache(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(cacheFilename);
        }
        return null;
    }
    // Remembers cache files that could not be found, so they are not loaded again.
    private static void markNotFound(Context context, String cacheFilename) {
        // The flag lives in the service's private preferences file under the key "notfound_" plus
        // the cache file name. apply() writes it asynchronously, so the flag is visible in memory
        // at once but reaches disk later.
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Reads the same "notfound_" key, defaulting to false. mergeAndDelete uses this to skip files
     * already handled or known to be missing.
     */
    private static boolean isMarkedNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + cacheFilename, false);
            }
        }
        return false;
    }
    // Switches to the loaded cache, merging the current cache's items into it,
    // then deletes the loaded cache's folder and forgets the cache file.
    private static boolean mergeCache(AudioCacheService svc, String cacheFilename) {
        // Nothing happens and false is returned when the name is empty or is the current file, so
        // the in-use cache is never merged into itself or deleted.
        if (cacheFilename == null || cacheFilename.length() == 0) return false;
        if (cacheFilename.equals(svc.currentFilename)) return false; // can't merge a cache with itself
        AudioCacheMap cache = getCache(cacheFilename);
        boolean result = false;
        if (cache != null) {
            result = true;
            // first, switch to the loaded cache
            if (cache != null) {
                // Rewiring the listeners makes status changes and deletions in the adopted map
                // reach this service's broadcasts rather than any previous owner's.
                cache.deleteListener = svc.deleteListener;
                cache.statusListener = svc.statusListener;
                // merge status from currentCache into the new cache
                if (cache != svc.currentCache && svc.currentCache != null) {
                    // The items of the map in use are folded into the loaded one, so the loaded
                    // map becomes the superset and replaces currentCache.
                    cache.mergeFrom(svc.currentCache);
                }
                // After the switch the merged map is registered under currentFilename, not under
                // the loaded file's name. Later saves therefore write it to the current file.
                svc.currentCache = cache;
                // update the registry with the updated cache map (with all the merged-in information)
                putCache(svc.currentFilename, svc.currentCache);
            }
            // then delete old cache directory
            File folder = svc.getFileStreamPath(cacheFilename);
            // getFileStreamPath resolves the name inside the app's private files directory. That
            // folder is removed on a background FileDeleteTask, and its outcome is ignored by the
            // callback below.
            String folderPath = folder.getAbsolutePath();
            if (folder.exists()) {
                FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.Callback() {

                    @Override
                    public void onComplete(boolean success) {
                        // the result of this delete is not reported
                    }
                });
                deleteFile.execute(new String[]{folderPath});
            }
            // Marking happens whether or not the folder delete later succeeds. mergeAndDelete will
            // then skip this name on every later call.
            markNotFound(svc, cacheFilename); // do this after the folder delete operation above
            if (cacheFilename != null && cacheFilename.length() > 0 && cacheRegistry != null) {
                // Only the loaded file's registry entry is dropped. Its data now lives on in the
                // map registered under currentFilename.
                cacheRegistry.remove(cacheFilename);
            }
        }
        // True whenever a registered map was found and adopted, regardless of whether the folder
        // existed.
        return result;
    }
    // Size used for newly created cache maps.
    @SuppressWarnings("WeakerAccess")
    static int getDefaultCacheSize() {
        // Capacity handed to every AudioCacheMap created here: the field initializer, onCreate and
        // selectCache.
        return 1024;
    }

    /**
     * Empty until selectCache assigns a name. An empty name makes startSaver and startLoader do
     * nothing, and it disables the fallback in onStartCommand.
     */
    private String currentFilename = "";

    // Cache file to load once the running save has finished.
    private String queuedFilename = "";

    /**
     * Actions accepted by onStartCommand. START does nothing beyond getting the service running,
     * and SET_ITEM is accepted but ignored.
     */
    private static final String ACTION_START = "com.brirenex.lguduoanggrek.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.brirenex.lguduoanggrek.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.brirenex.lguduoanggrek.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.brirenex.lguduoanggrek.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.brirenex.lguduoanggrek.AudioCache.action.DELETE";

    private static final String ACTION_STATUS_CHANGE = "com.brirenex.lguduoanggrek.AudioCache.broadcast.STATUS_CHANGE";
    // send different broadcasts for some of these so we can keep the same callback function
    private static final String ACTION_LOADED = "com.brirenex.lguduoanggrek.AudioCache.broadcast.LOADED";
    /**
     * Outgoing broadcasts all carry CATEGORY_DEFAULT and are sent through localBroadcastManager,
     * so they reach only in-process receivers.
     */
    private static final String ACTION_SAVED = "com.brirenex.lguduoanggrek.AudioCache.broadcast.SAVED";
    private static final String ACTION_DOWNLOADING = "com.brirenex.lguduoanggrek.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.brirenex.lguduoanggrek.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_DELETED = "com.brirenex.lguduoanggrek.AudioCache.broadcast.DELETED";
    private static final String ACTION_ALREADY_IN_CACHE = "com.brirenex.lguduoanggrek.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_CANCELLED = "com.brirenex.lguduoanggrek.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.brirenex.lguduoanggrek.AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared with the helper services. startCacheUpdater copies a downloader intent's
     * extras wholesale, so these names must match on both sides.
     */
    private static final String EXTRA_STATUS = "com.brirenex.lguduoanggrek.extra.STATUS";
    private static final String EXTRA_FILE = "com.brirenex.lguduoanggrek.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brirenex.lguduoanggrek.extra.MERGE_AND_DELETE";
    private static final String EXTRA_FILENAME = "com.brirenex.lguduoanggrek.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brirenex.lguduoanggrek.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_FROM_URI = "com.brirenex.lguduoanggrek.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.brirenex.lguduoanggrek.extra.TO_PATH";
    private static final String EXTRA_KEY = "com.brirenex.lguduoanggrek.extra.KEY";
    private static final String EXTRA_PATH = "com.brirenex.lguduoanggrek.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.brirenex.lguduoanggrek.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.brirenex.lguduoanggrek.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.brirenex.lguduoanggrek.extra.TIMESTAMP";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.brirenex.lguduoanggrek.extra.ONLY_IF_CHANGED";

    // Listener for items deleted from the file system; broadcasts the result
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String fromUri, String filePath, boolean deleted) {

            // A failed delete is reported as an error broadcast whose message includes the file
            // path, with the URI as EXTRA_FILE.
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // cache persistence
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Name of the save currently in flight, or empty. startSaver refuses a second save for the
     * same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the normal load in flight, or empty. startLoader refuses a repeat load of this name,
     * and loader CANCELLED, ERROR and FILE_NOT_FOUND results count only when they match it.
     */
    private String loadingFilename;
    /**
     * Both timestamps are in milliseconds. hasChangedSinceSave compares them, so each status
     * change or applied load forces the next saveIfChanged to write.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Holds the URIs this service counts as active downloads. It is null instead of empty, so
     * isPending only has to check for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Every status change stamps lastChangeTime, broadcasts the state's enum name with the URI,
     * and also forwards to listener when one is set.
     */
    private CacheDownloadHolder.StatusListener statusListener = new CacheDownloadHolder.StatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            // relay status update
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    private CacheDownloadHolder.StatusListener listener;

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration depends on it, so
     * none may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Only handles downloads tagged with the current cache file or URIs the current map already
     * holds. Completed downloads for other cache files are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A null tag counts as not current. Such a download is still processed when the URI is
            // in currentCache.
            boolean isCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFilename));
            if ("com.brirenex.lguduoanggrek.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The URI goes into pendingDownloads here too. A download this service did
                        // not start is then tracked, and download() treats it as already enqueued.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.brirenex.lguduoanggrek.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the status change, so status listeners
                        // already see the item as cached when DOWNLOADED arrives.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // launch Autoplay Intent if exists
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing if we cannot send
                                }
                            }
                        }
                        // wasPending must be read before removePendingDownload clears the entry. A
                        // download for the current file always finishes a task even if it was not
                        // tracked as pending.
                        boolean wasPending = isCurrentFile || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            finishActiveTask();
                        }
                    }
                    // A download tagged with another cache file is recorded in that file by
                    // AudioCacheUpdater. This happens even when the current map also knew the URI.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Queue the Audio Cache Updater service for the cache file the download belongs to.
                        startCacheUpdater(cacheFileName, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.brirenex.lguduoanggrek.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        // update notification progress bar if item is downloading
                        long progressBytes = intent.getLongExtra("com.brirenex.lguduoanggrek.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.brirenex.lguduoanggrek.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = (toPath != null) ? getFileName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                        // Reusing the foreground notification id replaces the ongoing notification
                        // instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.brirenex.lguduoanggrek.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Only downloads counted by activeTaskCount, or tagged with the current
                        // file, lower the count. This keeps stray cancels from ending the
                        // foreground state early.
                        if (isCurrentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishActiveTask();
                        }
                    }
                }
            }
            if ("com.brirenex.lguduoanggrek.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A downloader error with a message is relayed with that message and the
                        // URI. Without one, the generic error with an empty EXTRA_FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishActiveTask();
                        }
                    }
                }
            }
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The builder is created once and shared. Text and progress set by one caller stay on it until
     * another call overwrites them. Its channel id "audio_cache" must match the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles saver results only for the file named by savingFilename and clears that name, so a
     * later save of the same file can start. After a save ends, a queued load name, if one is set,
     * is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.brirenex.lguduoanggrek.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null && cacheFileName.equals(savingFilename)) {
                    // Stamping the save time makes hasChangedSinceSave false until the next status
                    // change. Cancelled or failed saves skip this and still count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(ACTION_SAVED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra(EXTRA_FILENAME, cacheFileName);
                    localBroadcastManager.sendBroadcast(loadIntent);
                    savingFilename = "";
                    // Test for delayed loading
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // startLoader clears queuedFilename itself when the names match. The
                        // following reset also covers the case where startLoader skipped because
                        // that file was already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.brirenex.lguduoanggrek.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null && cacheFileName.equals(savingFilename)) {
                    broadcastCancelled(cacheFileName);
                    savingFilename = "";
                    // Test for delayed loading
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.brirenex.lguduoanggrek.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null && cacheFileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Test for delayed loading
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Applies loader results. Merge loads are matched only by name, because mergeAndDelete starts
     * them without touching loadingFilename; normal loads are matched against currentFilename or
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.brirenex.lguduoanggrek.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // A merge load adopts the loaded map and deletes its folder through
                        // mergeCache. Only a successful merge counts as a change and is announced.
                        boolean merged = mergeCache(AudioCacheService.this, cacheFileName);
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }

                    } else if (cacheFileName.equals(currentFilename)) {
                        // The load for the current file is applied by merging items gathered in
                        // memory into the loaded map. If the registry has no entry for the name,
                        // selectCache instead starts a fresh map and another load.
                        selectCache(cacheFileName, true);
                        // Test for delayed loading
                        if (cacheFileName.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The merged result differs from what is on disk, so the change stamp
                        // makes the next saveIfChanged write it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        // A LOADED result for any name other than currentFilename is ignored and
                        // leaves loadingFilename set.
                        loadingFilename = "";
                    }
                }
            }
            if ("com.brirenex.lguduoanggrek.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null && cacheFileName.equals(loadingFilename)) {
                    broadcastCancelled(cacheFileName);
                    loadingFilename = "";
                }
            }
            if ("com.brirenex.lguduoanggrek.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file during a merge is recorded quietly, so mergeAndDelete will not
                // try it again. A missing file during a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFileName);

                } else {
                    if (cacheFileName != null && cacheFileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.brirenex.lguduoanggrek.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped without a broadcast and without a not-found
                // mark, so the merge may be tried again later.
                if (!mergeAndDelete) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private void startCacheUpdater(String audioCacheFilename, String fromUri, String toPath, Intent currentIntent) {

        // Nothing is sent unless the cache file name, the URI and the local path are all
        // non-empty.
        if (audioCacheFilename == null || audioCacheFilename.isEmpty()) return;
        if (fromUri == null || fromUri.isEmpty()) return;
        if (toPath == null || toPath.isEmpty()) return;
        Intent updateIntent = new Intent("com.brirenex.lguduoanggrek.AudioCacheUpdater.action.SET_DOWNLOADED", null,
            getApplicationContext(), AudioCacheUpdater.class);
        // pass along everything to next intent in the chain
        if (currentIntent != null) {
            // Copying all downloader extras carries autoplay and its PendingIntent through to the
            // updater's result broadcast. The three puts below then overwrite the keys the updater
            // relies on.
            updateIntent.putExtras(currentIntent.getExtras());
        }
        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
        updateIntent.putExtra(EXTRA_KEY, fromUri);
        updateIntent.putExtra(EXTRA_PATH, toPath);
        // On newer Android versions this starts the updater as a foreground service, which
        // requires it to call startForeground shortly after starting.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results. A task is finished only when the URI is still in
     * pendingDownloads, so an update for a download already finished in FileDownloaderReceiver
     * does not lower the count twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.brirenex.lguduoanggrek.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    // launch Autoplay Intent if exists
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing if we cannot send
                            }
                        }
                    }
                    // The downloaded broadcast is sent either way. The branch only decides whether
                    // a pending entry and an active task are closed with it.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishActiveTask();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            if ("com.brirenex.lguduoanggrek.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancelled and failed updates send no broadcast of their own. They only
                    // release a still-pending download.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveTask();
                    }
                }
            }
            if ("com.brirenex.lguduoanggrek.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveTask();
                    }
                }
            }
        }
    }

    /**
     * Number of downloads holding the foreground notification, raised in
     * showForegroundNotification and lowered in finishActiveTask.
     */
    private int activeTaskCount;
    private void finishActiveTask() {
        activeTaskCount--;
        // The count is clamped at zero because some paths finish a task for a current-file
        // download that never raised it. For example, two downloads give 2, the first result
        // leaves 1 and the notification stays, and the second reaches 0, saves if changed and
        // removes the notification.
        if (activeTaskCount <= 0) {
            activeTaskCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Every queued download calls startForeground again with the same id, which keeps one ongoing
     * notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * "/music/a/song.mp3" gives "song.mp3". Backslashes are checked only when no '/' is present,
     * so "C:\x\y.mp3" gives "y.mp3". A path with neither separator is returned as is, and null
     * gives "".
     */
    private static String getFileName(String fullPath) {
        if (fullPath == null) {
            return "";
        }
        int index = fullPath.lastIndexOf('/');
        if (index < 0) {
            index = fullPath.lastIndexOf('\\');
        }
        if (index >= 0) {
            fullPath = fullPath.substring(index + 1);
        }
        return fullPath;
    }
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // ArraySet ignores duplicates, so a URI reported twice as DOWNLOADING is still removed by
        // a single call.
        pendingDownloads.add(fromUri);
    }
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // An emptied set is released to null, which isPending and addPendingDownload already
            // expect.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }
    final boolean isPending(String fromUri) {
        return pendingDownloads != null
            && fromUri != null && pendingDownloads.contains(fromUri);
    }
    /**
     * Strictly greater, so matching timestamps, including the initial 0 and 0, count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache directory is set before any map path is built, and localBroadcastManager is
        // obtained before the receivers below are registered with it.
        AudioCacheMap.setCacheDir(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // create a reference to the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // create notification channel for Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only on Android O and later, where NotificationChannel
            // exists. Recreating an existing channel with the same id is harmless.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance and no lights, vibration, badge or lock-screen content keep the
            // download notification unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // after defining the notification channel add it to the notification manager
            notificationManager.createNotificationChannel(channel);
        }
        // initially loaded map must be an empty cache until we can tell what should be in there
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // A map that is missing or is the shared EMPTY placeholder is replaced, so the service
            // always has a writable map of its own to record statuses in.
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        // The field initializer passed only deleteListener, so the status listener is attached
        // here. Without it, status changes would not broadcast or stamp lastChangeTime.
        currentCache.statusListener = statusListener;

        // Each receiver is registered only if not already present. Its filter requires
        // CATEGORY_DEFAULT, which the sending services are expected to add.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brirenex.lguduoanggrek.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brirenex.lguduoanggrek.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the in-flight names at registration means no save or load is
                // considered running when the service starts.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brirenex.lguduoanggrek.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no late result touches state being torn down. The
     * save check below must run while currentCache is still set, because startSaver ignores a null
     * map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save cache before closing service, if it's been updated
        saveIfChanged();
        // destroy references to the cache
        if (currentCache != null) {
            // Registry maps outlive this instance, so detaching the listeners stops them calling
            // into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action decides the work. An unrecognised action, or the accepted SET_ITEM and START,
        // does nothing.
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // just start the service, no need to do anything Intent-related
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);

            // use the current cache if a file name is not provided
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // With no name in the intent, the current file is used. If that is empty too, the
                // empty name makes the later save or load do nothing.
                cacheFileName = currentFilename;
            }
            // With EXTRA_ONLY_IF_CHANGED set, a save happens only if a status change or load came
            // after the last successful save.
            boolean saveIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!saveIfChanged || hasChangedSinceSave()) {
                // This writes the in-memory current map under the requested name. It does not
                // switch currentFilename.
                setActiveFile(cacheFileName);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);

            // use the current cache if a file name is not provided
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                cacheFileName = currentFilename;
            }

            // Repeats of a load already in flight for the same name are dropped by startLoader.
            startLoader(cacheFileName);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // nothing to do for this action

        } else if (ACTION_DOWNLOAD.equals(action)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result of download is not used here. Outcomes reach listeners only
            // through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (ACTION_DELETE.equals(action)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Makes the named file's map current. If the registry already holds the map, it is adopted and
     * optionally merged. Otherwise an empty map is registered and a load is started to fill it.
     */
    private void selectCache(String cacheItemFilename, boolean mergeFromOld) {

        AudioCacheMap cache = AudioCacheService.getCache(cacheItemFilename);
        if (cache != null) {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Merging is skipped when the named map is already current, so a map is never merged
            // into itself.
            if (mergeFromOld && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        } else {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            // Registering before the load starts means the loader's LOADED broadcast finds an
            // entry under this name when selectCache is called again.
            AudioCacheService.putCache(cacheItemFilename, currentCache);
            // launch the loader after putting the new map in the cache registry
            startLoader(cacheItemFilename);
        }
        // currentFilename is assigned last. The loader receiver applies a result only when its
        // name equals currentFilename, so a load started here is accepted once it reports back.
        currentFilename = cacheItemFilename;
    }

    // Switches to another cache file, saving the current one first if there is one.
    public final void switchCache(String cacheFileName) {
        // The name must not be null. An empty name is ignored, and the same name returns at once
        // without any save.
        if (cacheFileName.length() > 0) {
            if (currentCache != null) {
                if (cacheFileName.equals(currentFilename)) {
                    return;
                }
                // With no file chosen yet, the items collected in memory are merged into the
                // selected file's map rather than saved on their own.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(cacheFileName, true);
                    return;
                }
                // The outgoing map is saved under its old name before the switch. The new map then
                // starts without merging in the old items.
                saveCurrent();
            }
            selectCache(cacheFileName, false);
        }
    }

    // Saves the current cache map under the given file name.
    private void setActiveFile(String activeFile) {
        // The map is saved under whatever name is given, even one that differs from
        // currentFilename.
        startSaver(activeFile, currentCache);
    }

    private void saveIfChanged() {
        // Saves only when something changed since the last successful save. Both finishActiveTask
        // and onDestroy rely on this to skip redundant writes.
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }

    private void saveCurrent() {
        // startSaver registers the map again under the same name, so this put only matters when
        // startSaver skips because the name is empty or already saving.
        AudioCacheService.putCache(currentFilename, currentCache);
        setActiveFile(currentFilename);
    }
    final void startLoader(String filename) {
        // A null or empty name, or one already loading, is skipped. loadingFilename is set before
        // the service starts so a quick repeat call is refused.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loadIntent);
            // A queued load name is cleared once that same load has actually been started.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }
    private void startSaver(String filename, AudioCacheMap cacheToSave) {
        // A save for a name already being saved is dropped, not queued. The changes it would have
        // written stay marked as unsaved until a later save.
        if (filename != null && filename.length() > 0 && cacheToSave != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is first made reachable
            // under that name in the static registry.
            AudioCacheService.putCache(filename, cacheToSave);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    public final boolean downloadFile(String fromUri) {

        // Plain download: no overwrite, no autoplay and no PendingIntent.
        return download(fromUri, false, false, null);
    }
    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. Returns false when there is no map, the URI is null or empty, or caching is
     * disabled.
     */
    @SuppressWarnings("WeakerAccess")
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // already enqueued
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A URI flagged as cached whose file has vanished falls through and is downloaded
            // again. overwrite skips this check entirely.
            if (!overwrite && currentCache.isCached(fromUri)) {
                // check to see if it actually exists
                String toPath = currentCache.getItemPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (CachePreferences.isCacheEnabled()) {
                // QUEUED goes through the status listener, so the status broadcast and the change
                // stamp happen before the download starts.
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                String toPath;
                File saveDir = new File(currentCache.getCachePath());
                // The result of mkdirs is ignored. An existing directory is fine, and a failure
                // shows up later as a downloader error.
                saveDir.mkdirs();
                toPath = currentCache.createItemPath(fromUri);
                // The path is stored in the map before the intent is built, so the downloader
                // writes to exactly the path the cache will later report.
                currentCache.setPath(fromUri, toPath);
                // queue up the Download action (Send to FileDownloader file)
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getItemPath(fromUri));
                downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current file name tags the download. If the user switches cache before it
                // completes, the receiver sees a different name and forwards the result to
                // AudioCacheUpdater.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument here only
                // bypasses the cached-file check above.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                // add "text/html" mime type to the list of unacceptable mime types
                ArrayList<String> mimeTypes = new ArrayList<>();
                // Listing text/html as unacceptable lets the downloader reject responses of that
                // type for what should be audio.
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.brirenex.lguduoanggrek.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // show notification for foreground service
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Only a queued download shows the foreground notification and raises
                // activeTaskCount by one; its DOWNLOADED, CANCELLED or ERROR result ends it.
                showForegroundNotification(notification);
                startService(downloadIntent);
                // The URI is marked pending only after the service start. Later calls for the same
                // URI then return true at the top without queueing a second download.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }
    /**
     * Only QUEUED or DOWNLOADING items trigger a cancel request. Its CANCELLED broadcast, handled
     * in FileDownloaderReceiver, releases the pending entry and finishes the task.
     */
    public final void cancelDownload(String fromUri) {

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.brirenex.lguduoanggrek.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(downloadIntent);
            }
        }
    }
    public final boolean deleteCache(final String fromUri) {

        // Requires caching to be enabled and the URI flagged as cached. Otherwise false is
        // returned and nothing is touched.
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && CachePreferences.isCacheEnabled() && currentCache.isCached(fromUri)) {
            final String toPath = currentCache.getItemPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // Deletion runs on a FileDeleteTask. Success clears the cached flag and
                    // broadcasts DELETED, and failure broadcasts an error naming the path.
                    new FileDeleteTask(new FileDeleteTask.Callback() {

                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                currentCache.setCached(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(new String[]{toPath});
                } else {
                    // A flagged item whose file is already gone is just reset to not cached and
                    // READY, without a DELETED broadcast.
                    currentCache.setCached(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            // True means a delete was accepted, not that it succeeded; the asynchronous result
            // comes later by broadcast.
            return true;
        }
        return false;
    }
    /**
     * Sent after a normal load is applied or a merge succeeds, with the file name as
     * EXTRA_FILENAME.
     */
    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * DOWNLOADING, DOWNLOADED, DELETED and ALREADY_IN_CACHE all carry the source URI and the local
     * path under the same two extras.
     */
    void broadcastDownloading(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for cancelled saves and loads, so it carries the cache file name rather than an item
     * URI.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks an error not tied to any single item, unlike
        // broadcastErrorMessage.
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fromUri, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Class interface methods to support cache mechanisms:
     */
    public final CacheItem getItem(String fromUri) {

        // After onDestroy clears currentCache, an empty CacheItem is returned instead of null.
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    /**
     * Each of these accessors returns false or "" while no current map exists.
     */
    public final boolean containsItem(String fromUri) {

        boolean result = false;
        if (currentCache != null) {
            result = currentCache.contains(fromUri);
        }
        return result;
    }

    public final boolean isCached(String fromUri) {

        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isCached(fromUri);
        }
        return result;
    }

    public final String getItemPath(String fromUri) {

        String result = "";
        if (currentCache != null) {
            result = currentCache.getItemPath(fromUri);
        }
        return result;
    }

    public final String getItemName(String fromUri) {

        String result = "";
        if (currentCache != null) {
            result = currentCache.getItemName(fromUri);
        }
        return result;
    }
    public final String getCachePath() {

        String result = "";
        if (currentCache != null) {
            result = currentCache.getCachePath();
        }
        return result;
    }
    /**
     * The setters below do nothing without a map. Status changes made through them fire the status
     * listener like any other change.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }
    public final void setItemFlag(String fromUri, boolean isCached) {
        if (currentCache != null) {
            currentCache.setCached(fromUri, isCached);
        }
    }
    public final void setItemValue(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setValue(fromUri, size);
        }
    }
    public final void setItemState(String fromUri, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setValueAndStatus(fromUri, size, status);
        }
    }
    /**
     * The name must not be null. The load is started with the merge flag and without setting
     * loadingFilename, so it does not block or answer a normal load of the same name.
     */
    public final void mergeAndDelete(String cacheFileName) {

        // Skipped for empty names, for files already marked not found, and for the current file,
        // so mergeCache never sees the current cache.
        if (cacheFileName.length() > 0 && !isMarkedNotFound(this, cacheFileName) && !cacheFileName.equals(currentFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, cacheFileName);
            loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loadIntent);
        }
    }
}
