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

/**
 * Audio550461_PlaylistManager is an {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist}s. Expanding uses the {@link Playlist.PlaylistBuilder} class together with
 * string array resources holding files, titles, descriptions and track types.
 * <p/>
 * Clients interact with this service by sending intents that specify the action to
 * perform (LOAD, EXPAND, SAVE, or CANCEL). The LOAD and SAVE actions include an extra that
 * specifies the filename for the operation. Additionally, the LOAD action can take an
 * extra that specifies the maximum age (in milliseconds) to allow for a file being loaded.
 * If the file is older than the specified maximum then
 * the playlist will not be loaded and the status will be set to {@link PlaylistStatus#STALE}.
 * <p/>
 * This service sends back a local broadcast on completion of an action (whether the action was
 * successful or not): {@link #BROADCAST_PLAYLIST_LOADED},
 * {@link #BROADCAST_PLAYLIST_EXPANDED}, {@link #BROADCAST_PLAYLIST_SAVED} (for success),
 * or {@link #BROADCAST_PLAYLIST_NOT_LOADED}, {@link #BROADCAST_ERROR} (for failure).
 * <p/>
 * Clients can read the last recorded status of the service with the
 * {@link Audio550461_PlaylistManager#readStatus} convenience method.
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistBuilder
 */
public class Audio550461_PlaylistManager extends IntentService {

    // Preferences and file names
    private static final String PREFIX = "com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.";
    /**
     * Extras use a different prefix from PREFIX (no "Audio550461" segment), so they do not share
     * the namespace returned by getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.brirenex.lguduoanggrek.PlaylistManager.extra.";
    /**
     * Private, so only createLoadIntent sets this; load intents built any other way get the
     * 86,400,000 ms default read in onHandleIntent.
     */
    private static final String MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS_PREF_FILE = "com.brirenex.lguduoanggrek.Audio550461.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast." + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast." + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast." + "ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Input intent actions
    private static final String ACTION_LOAD = PREFIX + "action." + "LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action." + "EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action." + "SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action." + "CANCEL";

    // Input intent extras
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Volatile because cancel requests are applied on the main thread in onStartCommand, while
     * onHandleIntent reads these fields on the worker thread. Once set, cancelled stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the loaded playlist outlives each service instance and stays readable by clients.
     * EXPAND and SAVE always act on whatever was stored here last.
     */
    private static Playlist currentPlaylist;

    public Audio550461_PlaylistManager() {
        // Names the IntentService worker thread. Intents are handled on it one at a time, in
        // arrival order.
        super("Audio550461_PlaylistManager");
    }

    /**
     * Convenience method to create a load intent from client context.
     * The intent sets no maximum age for the file.
     *
     * @param context  context from which to create the intent
     * @param filename file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio550461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, because loadPlaylist only compares ages when the limit is
        // above 0.
        intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Helper method for telling whether the {@link Audio550461_PlaylistManager}
     * is loading or expanding playlists.
     *
     * @param context a Context object (typically an Activity)
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method for allowing clients to read the latest recorded status of the
     * {@link Audio550461_PlaylistManager} from the shared preferences file.
     *
     * @param context a context object (such as an Activity object) from which to read the preferences
     * @return the latest recorded status for this service which may be {@link PlaylistStatus#UNKNOWN}
     * if no status has been recorded.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant, so renaming a constant breaks reads of previously saved
                // preferences.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * This is the prefix of the action and broadcast strings, so clients can match them with it;
     * extras use EXTRA_PREFIX instead.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles a cancel request immediately by cancelling the running loader and expander
     * and stopping the service.
     *
     * @param intent   the intent sent to the service
     * @param flags    normal flag arguments
     * @param startId  normal startId argument
     * @return the normal result from {@link IntentService#onStartCommand(android.content.Intent, int, int)}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel has to be handled here on the main thread. onHandleIntent queues intents, so a
        // CANCEL would otherwise wait behind the load or expand it is meant to stop. The intent is
        // still passed to super and later reaches the empty CANCEL branch.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // If we're saving a file at the time the Audio550461_PlaylistManager is being shut down,
            // just let it be.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled even while a save is in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This gets called when an operation has been started with startService.
     *
     * @param intent the action to take, either ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, or ACTION_CANCEL
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86,400,000 ms (24 h) are treated as STALE.
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    /// LOAD action
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
                    // even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // No need to change status here. The loader has already set it.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // The filename wasn't specified.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /// EXPAND action
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylistToExpand = getCurrentPlaylist();
                if (currentPlaylistToExpand != null) {
                    Playlist expandedPlaylist = null;
                    String currentPlaylistId = currentPlaylistToExpand.id;
                    // Each id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int textResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so with the flag set, savePlaylist still
                    // runs and reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    // A cancel received before this point skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistToExpand.id);
                        return;
                    } else if (currentPlaylistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(currentPlaylistToExpand
                                    .id, currentPlaylistToExpand.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] textArray = resources.getStringArray(textResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // Hand the current playlist's contents to the expander
                                expander.author = currentPlaylistToExpand.author;
                                expander.description = currentPlaylistToExpand.description;
                                expander.category = currentPlaylistToExpand.category;
                                expander.artwork = currentPlaylistToExpand.artwork;
                                expander.ownerClassName = currentPlaylistToExpand.ownerClassName;
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, textArray, trackTypesArray).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This passes the playlist as it was before expansion; the current
                        // playlist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(currentPlaylistToExpand);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if (ACTION_SAVE.equals(action)) {
                /// SAVE action
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, or a null or empty filename, savePlaylist records
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /// CANCEL action
                // Already taken care of this in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist with a PlaylistLoader and records the resulting status.
     *
     * @param filename       file to load
     * @param maxAgeMillisec maximum age, in milliseconds, to allow; 0 or less for no limit
     * @return new Playlist if successful, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                    // STALE. A negative age (timestamp after now) is STALE too.
                    long fileAge = now - loader.timestamp;
                    if (maxAgeMillisec > 0 && (fileAge < 0 || fileAge > maxAgeMillisec)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);

                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must stay ahead of the general
                // handler.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a playlist with a PlaylistLoader, records the resulting status and
     * broadcasts the outcome.
     *
     * @param currentPlaylistToSave playlist to save
     * @param filename              file to save to
     */
    private void savePlaylist(Playlist currentPlaylistToSave, String filename) {
        boolean success = false;
        if (currentPlaylistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader used for loading, so a CANCEL during the save acts on this one.
            // onDestroy leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(currentPlaylistToSave);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers a null playlist, a null or empty filename and an IOException; any other exception
        // is not caught here.
        if (!success) {
            // Couldn't save the file
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the service and writes it to the shared preferences.
     *
     * @param newStatus New status to be recorded.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the broadcast extras. The preference copy lets clients read the status
        // through readStatus, even after the service stops.
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    /**
     * Broadcasts that the playlist has been saved successfully and returns the filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an error while the service is loading, expanding or saving the currentPlaylist.
     *
     * @param filename           filename to return to the client
     * @param currentPlaylistId the ID of the current currentPlaylist if any
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status was set before the call, so callers must call setStatus
        // first.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        // Extras are left out when null, so receivers must allow for a missing filename or
        // playlist ID.
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }


}
