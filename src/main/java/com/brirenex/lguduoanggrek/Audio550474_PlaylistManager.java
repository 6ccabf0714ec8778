/*
 * Runs playlist load, expand and save requests one at a time on a background IntentService worker,
 * and reports each outcome as a local broadcast. A LOAD reads a stored playlist, rejects it if too
 * old, and publishes it in the static loadedPlaylist. An EXPAND rebuilds that shared playlist with
 * tracks from string-array resources, and can save the result. A SAVE writes the shared playlist
 * to a file. Each step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static isLoading/isSaving/isExpanding helpers can report progress without binding to the
 * service.
 */
package com.brirenex.lguduoanggrek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550474_PlaylistManager extends IntentService {

    /**
     * Every broadcast action below also begins with this prefix, so getActionPrefix() matches both
     * the request actions and the broadcasts.
     */
    private static final String ACTION_PREFIX = "com.brirenex.lguduoanggrek.Audio550474.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Extra keys use their own prefix, so callers must build extras from these constants rather
     * than from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.brirenex.lguduoanggrek.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    /**
     * Key under which setStatus persists the status name, in the preferences file named by
     * ACTION_PREFIX.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives each service instance and is shared with other classes
     * through getLoadedPlaylist and setLoadedPlaylist; successful load and expand broadcasts
     * replace it.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio550474_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    public Audio550474_PlaylistManager() {
        super("Audio550474_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, storage is left alone, so the loader doing the save is never
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once, even while a job is running on the worker thread. The CANCEL intent is
        // still handed to super and queued, but onHandleIntent matches none of its branches for
        // it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Service operations should be done in background, therefore, the code
     * in this method is executed in background.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the maximum age is one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                long stale = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, stale);

                // A cancel can arrive while loadPlaylist runs. Any cancel flag outranks the
                // result, so even a loaded playlist is dropped, and CANCELLED_LOADING is sent as
                // an error.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

                else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }

                else {
                    // The not-loaded broadcast carries the status that loadPlaylist left, such as
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist that was last loaded or expanded; with none
                // present the request ends in ERROR_EXPANDING with no filename or id.
                Playlist source = loadedPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // A missing extra gives id 0, so every id must name an existing string-array
                    // resource for the getStringArray calls below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand =
                            !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    }

                    else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the source id and title, and the metadata
                            // copied below carries the rest of the source over to the expanded
                            // playlist.
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.artwork = source.artwork;
                                expander.ownerClassName = source.ownerClassName;
                                expander.category = source.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    else if (playlist != null) {

                        // The listener gets the source playlist, while the broadcast below stores
                        // and announces the expanded one in loadedPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        broadcastPlaylistExpanded(playlist);

                        // The save runs only after the expanded broadcast, so receivers learn of
                        // the expansion before any saved or error broadcast for the file.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    }

                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in loadedPlaylist at the moment the request is handled, so a
                // SAVE queued after an EXPAND writes the expanded playlist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns the stored playlist, or null with the status explaining why: ERROR_LOADING, STALE or
     * NOT_FOUND. A cancelled loader returns null and leaves the status at LOADING, and the caller
     * then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long storedPlaylistMaxAgeInMillis) {

        // The loader is kept in a field so onStartCommand and onDestroy can mark it CANCELLED from
        // the main thread while load runs.
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The time is taken before the load, so load time is not added to the playlist's
                // age.
                long now = java.lang.System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long loadedTimestamp = storage.timestamp;
                long age = now - loadedTimestamp;
                // A negative age, a timestamp in the future, also counts as stale. For example,
                // with a max of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age
                // exceeds the max, so STALE is set and null is returned.
                if (storedPlaylistMaxAgeInMillis > 0 && (age < 0 || age > storedPlaylistMaxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is set before the broadcast is sent, so receivers that call
            // getLoadedPlaylist see the new playlist.
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * The trailing dot lets receivers match any action or broadcast of this service by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * These readers use the persisted status, not the field, so any component can call them
     * without reaching the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving here, because an expand may be followed by a
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The save loader replaces storage, so a later CANCEL or onDestroy acts on this
            // loader, not on any earlier load.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * With no stored status the result is UNKNOWN. A stored value goes through valueOf, so it must
     * be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is persisted
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Each broadcast reads the status field, so setStatus must run before the matching broadcast
     * call for receivers to get the right status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio550474_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return Audio550474_PlaylistManager.loadedPlaylist;
    }

    /**
     * The status is always included, while the filename and playlist id are added only when not
     * null, so receivers must check for each before reading it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }
}
