/*
 * An IntentService that, on its worker thread, loads a playlist file, expands the loaded playlist
 * with tracks from string-array resources, and saves it back to a file, one queued intent at a
 * time. The current playlist lives in a static field, so it outlasts each service instance; EXPAND
 * and SAVE act on whatever LOAD or setCurrentPlaylist last put there. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSavingOrExpanding helpers can read progress from any context.
 * Outcomes go out as local broadcasts whose actions start with the preferences name. A CANCEL
 * intent is handled in onStartCommand on the main thread, setting flags that the worker checks
 * after a load or before and after a build.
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

public class Audio550462_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so receivers of the LOADED or EXPANDED broadcasts can fetch it through
     * getCurrentPlaylist after this instance is destroyed.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Mirrors the value stored under "STATUS"; sendError copies its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand; the worker reads it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Serves as the SharedPreferences file name and as the stem of every broadcast action, such as
     * ".broadcast.ERROR" appended to it.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.brirenex.lguduoanggrek.Audio550462.PlaylistManager";
    private LocalBroadcastManager broadcastManager;

    public Audio550462_PlaylistManager() {
        super("Audio550462_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept data of any age, overriding the one-day default
     * that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.action.LOAD", null, context, Audio550462_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed read. A cancelled read
     * leaves the status at LOADING, and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The new loader goes into the field rather than a local, so a CANCEL arriving mid-read
        // can set its state.
        if ((loader = new Playlist.PlaylistLoader()) == null)
            return null;

        Playlist playlist = null;
        try {
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // The current time is taken before the read and compared with loader.timestamp. For
            // example, with a one-day limit of 86400000, data stamped two hours earlier give age
            // 7200000 and FRESH; data stamped 25 hours earlier, or with a timestamp later than now
            // (negative age), give STALE. A limit of 0 or less skips the check.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Data were loaded, record age.
                long age = now - loader.timestamp;

                // Determine if data are fresh.
                if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                    // The playlist is only built on the fresh path, and AudioService hears of it
                    // before onHandleIntent broadcasts PLAYLIST_LOADED.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);

            } else if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            // This catch must precede the IOException one, since FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The status is read from the preferences, not the instance field, so callers without a
        // service instance see the last stored value. If nothing is stored yet, it stays UNKNOWN.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (settings != null) {
            // Must match the key passed by setStatus; the stored string is an enum name(), which
            // valueOf maps back.
            final String STATUS = "STATUS";
            if (settings.contains(STATUS))
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Receivers can match actions by this prefix; for example, getPrefix() +
     * "broadcast.PLAYLIST_SAVED" equals the action sent by sendPlaylistSaved.
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFS + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or null filename is reported as ERROR_SAVING with no write.
     * Otherwise SAVING is set before writing, which is what keeps onDestroy from marking the
     * loader cancelled during the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader replaces any earlier one in the field, so a CANCEL during the
            // save reaches this loader.
            if ((loader = new Playlist.PlaylistLoader(playlist)) == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * The field is set first because sendError reads it right after most calls.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", filename);
        // Relies on onCreate having set broadcastManager; IntentService only calls onHandleIntent
        // after onCreate, so sends from the worker see it.
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the status before calling.
     * The filename and playlist id extras are added only when non-null.
     */
    private void sendError(String filename, String newPlaylistResourceName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_PREFS + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", filename);

        if (newPlaylistResourceName != null)
            intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID", newPlaylistResourceName);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well, so this is true throughout a LOAD and throughout an
     * EXPAND.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio550462_PlaylistManager.readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs after the queue drains or after stopSelf from a CANCEL. Under SAVING the loader is left
     * untouched, so a write in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel the file operation if active, unless saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        // Cancel expanding if active.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is validated, so isLoading reports true
                // for the whole attempt, including one that fails at once.
                setStatus(PlaylistStatus.LOADING);
                // When the max-age extra is absent the one-day default below applies; intents from
                // createLoadIntent carry 0, meaning no age limit.
                String filename = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the read returns: a cancelled load reports CANCELLED_LOADING
                    // through an ERROR broadcast instead of PLAYLIST_NOT_LOADED, even if a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_LOADED");
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is updated before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets this playlist.
                                loadedPlaylist = playlist;
                                responseIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", filename);
                                responseIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                        } else {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_NOT_LOADED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: NOT_FOUND, STALE,
                            // or ERROR_LOADING.
                            responseIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS", status.name());
                            responseIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(responseIntent);
                        }

                    }
                }
            } else if ("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist held in the static field; without one, the
                // else branch at the end reports ERROR_EXPANDING with neither filename nor id.
                Playlist currentPlaylist = loadedPlaylist;

                if (currentPlaylist != null) {
                    String playlistResourceName = currentPlaylist.id;
                    // The four resource IDs name string arrays whose entries are passed together
                    // to addTracks.
                    int filesResId = intent.getIntExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving, but a null one does not: with the flag
                    // set and no filename, savePlaylist runs and reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist;

                    // A CANCEL received before building ends the intent here with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        sendError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder starts from the current playlist's id and title and
                            // copies its other metadata, and it is kept in the field so a CANCEL
                            // can call its cancel method.
                            if ((expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title)) != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.artwork = currentPlaylist.artwork;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                playlist = (expander.addTracks(files, titles, descriptions, trackTypes)).build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else
                        playlist = null;

                    // Checked after build returns, so a cancel during the build wins over a built
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistResourceName);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is handed the playlist as it was before expanding,
                            // while the static field below takes the expanded one.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_EXPANDED");
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                responseIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }

                            // Saving follows the EXPANDED broadcast, and its SAVING and SAVED or
                            // ERROR_SAVING statuses then replace EXPANDED in the preferences.
                            if (savePlaylist)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistResourceName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever the static field holds; if no playlist is loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME");

                savePlaylist(loadedPlaylist, filename);
            } else if ("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, before it is queued, so
        // a CANCEL takes effect while the worker is still busy with an earlier intent.
        if (intent != null && "com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            // Cancel the file operation.
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            // Cancel expanding.
            if (expander != null)
                expander.cancel();

            // Stopping leads to onDestroy, which cancels anything still pending or running. The
            // CANCEL intent itself is still passed to super, and onHandleIntent does nothing for
            // it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
