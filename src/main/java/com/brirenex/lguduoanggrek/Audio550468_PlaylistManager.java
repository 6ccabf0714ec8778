/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. onHandleIntent picks
 * the job from the intent action and runs one request at a time, while onStartCommand runs on the
 * main thread and acts on CANCEL at once by setting the shared cancelled flag and stopping the
 * active loader or builder. The load, expand and save paths record each PlaylistStatus in the
 * volatile status field and in shared preferences, so the static readStatus helpers can report it
 * without a service instance. Outcomes go out as local broadcasts, and the loaded or expanded
 * playlist is kept in the static currentPlaylist, which expand and save read.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio550468_PlaylistManager extends IntentService {

  private static final String PACKAGE_PREFIX = "com.brirenex.lguduoanggrek.Audio550468";
  /**
   * Name of the preferences file holding the persisted status; readStatus and writeStatus must use
   * the same name.
   */
  private static final String PACKAGE_SHARED_PREFS = PACKAGE_PREFIX + ".PlaylistManager";

  // Intent actions
  private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".PlaylistManager.action.";
  private static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

  // Intent extras (their prefix does not contain "Audio550468")
  private static final String EXTRA_PREFIX = "com.brirenex.lguduoanggrek.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME   = EXTRA_PREFIX + "FILENAME";
  /**
   * A value of 0 or less turns off the age check in load; when the extra is absent, onHandleIntent
   * falls back to its own default.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  /**
   * Carries the PlaylistStatus constant name on NOT_LOADED and ERROR broadcasts.
   */
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  // intent extras for expanding
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  // Broadcast actions
  private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + ".PlaylistManager.broadcast.";
  /**
   * These are sent through LocalBroadcastManager, so only receivers registered inside this app
   * process get them.
   */
  private static final String ACTION_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_ERROR                = BROADCAST_PREFIX + "ERROR";

  // key for the status of the service
  private static final String KEY_STATUS = "STATUS";

  /**
   * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set on the main thread by onStartCommand and checked by the load and expand branches on the
   * worker thread.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the latest load or save, so onStartCommand and onDestroy can reach in and
   * cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist survives this service instance, which IntentService stops once its
   * queue is empty, and stays reachable through the static getters.
   */
  private static Playlist currentPlaylist;

  public Audio550468_PlaylistManager() {
    super("Audio550468_PlaylistManager");
  }

  // Getters

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, so callers see a playlist as not ready until expansion has
   * finished.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the persisted status, so they report the last written state even when the
   * service is not running.
   */
  static boolean isBusy(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  // Persistence -------------------------------------------------------------

  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_SHARED_PREFS,
        Context.MODE_PRIVATE);
    // A missing key yields UNKNOWN; a stored string that is not a constant name makes valueOf
    // throw IllegalArgumentException.
    if (prefs != null && prefs.contains(KEY_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  // Intents

  /**
   * Creates an intent that makes this service load the given file regardless of its age.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio550468_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means no age limit
    return intent;
  }

  /**
   * ACTION_PREFIX and BROADCAST_PREFIX both start with this string; the extras use a different
   * prefix.
   */
  public static String getActionPrefix() {
    return PACKAGE_PREFIX + ".PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Parses the given file, creates a Playlist from it and hands it to the AudioService.
   * Returns null if the file is too old, missing or could not be read.
   */
  private Playlist load(String fileName, long maxAgePlaylistCache) {
    // Set in the catch blocks and for a failed read; the success and STALE paths set the status
    // directly. A read that is cancelled without throwing leaves the status at LOADING and returns
    // null.
    PlaylistStatus newStatus = null;
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // step 1: parse the file
        long curMillisecs = System.currentTimeMillis();
        // The clock is read before the file is parsed, so the age is measured from when the read
        // began.
        loader.load(this, fileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // step 2: populate Playlist object
          long ageMillisecs = curMillisecs - loader.timestamp;
          // With a limit of 60000 ms and a file stamped 90000 ms earlier, the age 90000 exceeds
          // the limit and the status becomes STALE; with a limit of 0 any age is accepted. A
          // negative age, from a timestamp ahead of the clock, counts as stale unless the limit is
          // off.
          if (maxAgePlaylistCache <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgePlaylistCache)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // step 3: set Playlist to AudioService
            AudioService.onPlaylistLoaded(playlist);
          } else {
            // The playlist stays null, so onHandleIntent broadcasts NOT_LOADED with STALE.
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          newStatus = PlaylistStatus.ERROR_LOADING;
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to map to
        // NOT_FOUND.
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      // One write after the try serves both the catch blocks and the failed-read branch.
      if (newStatus != null)
        setStatus(newStatus);
    }
    return playlist;
  }

  private void save(Playlist playlist, String filename) {
    boolean saved = false;

    // A null playlist or a null or empty filename skips writing and falls through to ERROR_SAVING
    // and an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader from any earlier load, so a cancel now targets the save;
      // onDestroy leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        saved = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (saved) {
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Stores the new {@link PlaylistStatus} in {@link #status} and persists it to shared preferences.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The field is updated first because broadcastError reads it for the STATUS extra.
    status = newStatus;
    writeStatus(KEY_STATUS, newStatus);
  }

  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PACKAGE_SHARED_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows;
        // blocking is acceptable on the worker thread.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The broadcast helpers depend on this; Android calls onCreate before any onStartCommand.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * This method is invoked on the worker thread with a request to process. Only one Intent is
   * processed at a time, but the processing happens on a worker thread that runs independently from
   * other application logic.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Without an intent there is no action, so nothing runs and the status stays as it was.
    if (intent == null)
      return;

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      // LOADING is written before the filename is checked, so isLoading turns true straight away.
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // one day by default
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {        // step 1: load and deserialize
        Playlist playlist = load(filename, maxAgeMillisecs);
        // Cancellation wins over a successful read, since load itself does not report a cancel
        // through its result.
        if (cancelled || (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (playlist != null) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // At this point, playlist is loaded; set it to currentPlaylist
              currentPlaylist = playlist;

              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              // Receivers get only the id; the playlist itself is read through getCurrentPlaylist.
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is NOT_FOUND, STALE or ERROR_LOADING as set by load.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // EXPANDING is written before currentPlaylist is checked, so isBusy turns true straight
      // away.
      setStatus(PlaylistStatus.EXPANDING);
      // A local copy, so a setCurrentPlaylist call during expansion does not change the playlist
      // being expanded.
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist != null) {
        String playlistId = originalPlaylist.id;
        Playlist expandedPlaylist = null;
        int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        boolean saveAfterExpanding = false;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty string blocks saving here; a null filename passes and save then reports
        // ERROR_SAVING.
        if (!"".equals(filename))
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // This flag is checked once before building; a cancel during building is seen through the
        // builder's own state below.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
        } else if (originalPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {

            // Step 2: expand playlist
            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
            if (expander != null) {
              String[] filenames = resources.getStringArray(filesArrayResId);
              String[] titles = resources.getStringArray(titlesArrayResId);
              String[] descriptions =  resources.getStringArray(descriptionsArrayResId);
              String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
              // transfer values from the original Playlist instance
              expander.description = originalPlaylist.description;
              expander.author = originalPlaylist.author;
              expander.category = originalPlaylist.category;
              expander.artwork = originalPlaylist.artwork;
              expander.ownerClassName = originalPlaylist.ownerClassName;
              // The metadata copied above keeps the expanded playlist matching the original apart
              // from the added tracks.
              expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Checked before the success branch, so a cancel during addTracks or build wins even if a
        // playlist was built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          // step 3: notify AudioService and save if option selected
          setStatus(PlaylistStatus.EXPANDED);
          // Hand the original playlist over to AudioService
          AudioService.onPlaylistExpanded(originalPlaylist);

          if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // At this point, expandedPlaylist is expanded; set it to currentPlaylist
            currentPlaylist = expandedPlaylist;

            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }

          // Saving happens after the EXPANDED broadcast, so the status then moves on to SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding)
            save(expandedPlaylist, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        // With no current playlist there is nothing to expand, so the error broadcast carries
        // neither a filename nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);

      // Saves whatever currentPlaylist holds when this request is reached; a null playlist ends in
      // ERROR_SAVING.
      save(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String intentAction = intent.getAction();
      // CANCEL is acted on here on the main thread, because a request queued for onHandleIntent
      // would wait behind the very work it aims to stop.
      if (ACTION_CANCEL.equals(intentAction)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();

        // The cancel intent is still passed to the queue below; onHandleIntent does nothing for
        // it.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left running so stopping the service does not cut it short.
    if (status != PlaylistStatus.SAVING &&
        loader != null &&
        (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

    if (expander != null &&
        (expander.isPending() ||
            expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }

  private void broadcastSaved(String fileName) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(savedIntent);
  }

  private void broadcastError(String fileName, String currentPlaylistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // The status comes from the field at call time, so callers set the status before broadcasting.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
      errorIntent.putExtra(EXTRA_FILENAME, fileName);
    if (currentPlaylistId != null)
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);

    broadcastManager.sendBroadcast(errorIntent);
  }

}
