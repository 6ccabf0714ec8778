/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and, if it is fresh enough, publishes it as the static current playlist.
 * An expand builds a larger playlist from resource string arrays on top of the current one and can
 * save it afterwards. A save writes the current playlist to a named file. Each status change is
 * also written to private shared preferences, so the static query methods can read progress from
 * any ContextWrapper without a service instance.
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

public class Audioplayer_1600045704_b16713635f_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names are built from this prefix, but extras use extraPrefix, so
   * receivers must match the exact full strings.
   */
  private static final String prefix = "com.brirenex.lguduoanggrek.Audioplayer_1600045704_b16713635f.PlaylistManager.";
  private static final String extraPrefix = "com.brirenex.lguduoanggrek.PlaylistManager.extra.";
  private static final String PREFERENCES_NAME = "com.brirenex.lguduoanggrek.Audioplayer_1600045704_b16713635f.PlaylistManager";
  private static final String ACTION_CANCEL = prefix + "action.CANCEL";
  private static final String ACTION_LOAD = prefix + "action.LOAD";
  private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
  private static final String ACTION_SAVE = prefix + "action.SAVE";
  /**
   * Shared-preferences key under which setStatus stores the status name and readStatus reads it
   * back.
   */
  private static final String STATUS = "STATUS";
  private static final String PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
  private static final String ERROR = prefix + "broadcast.ERROR";
  private static final String EXTRA_STATUS = extraPrefix + "STATUS";
  static final String PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
  static final String PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
  private static final String ACTION_EXPAND = prefix + "action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
  static final String PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
  
  private LocalBroadcastManager broadcastManager;
  public static String getPrefix() { return prefix; }
  /**
   * Static, so it outlives any one service instance: a successful load or expand replaces it, and
   * expand and save read it.
   */
  private static Playlist currentPlaylist;
  
  public Audioplayer_1600045704_b16713635f_PlaylistManager() {
    super("Audioplayer_1600045704_b16713635f_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Reads the persisted status rather than the instance field, so callers outside the service see
   * the latest value set by the worker.
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw)==PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename) {
    // An explicit component with a null data URI, so the intent reaches only this service.
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600045704_b16713635f_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // NOTE: a max age of 0 disables the staleness check in order to force reloading
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Set on the main thread in onStartCommand and read on the worker thread; the shown code only
   * ever sets it to true, so it stays set for this instance.
   */
  private volatile boolean cancelled; // whether the service was cancelled

  /**
   * Used as the default max age when a load intent carries no max-age extra: 86,400,000 ms.
   */
  private static final long TOO_OLD = 1000 * 60 * 60 * 24; // 24 hours
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy flag them
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is running its loader is not marked cancelled, so a file write in progress is
    // left to complete; loads and expansions are flagged.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here because onStartCommand runs on the main thread at once, while
    // onHandleIntent would only see CANCEL after the current intent finishes; the intent is still
    // queued by super and ignored there.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Carries the current status name so receivers can tell which kind of failure occurred; filename
   * and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void setStatus(PlaylistStatus s) {
    status = s;
    // commit() is synchronous, so readStatus sees the new value as soon as this returns.
    saveStatus(STATUS, status);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TOO_OLD);
        // A null or empty name fails before any loader is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist newlist = loadPlaylist(filename, maxAge);
        // Checked before the result, so a playlist read after a cancel is discarded and never
        // published; this status replaces whatever loadPlaylist recorded.
        if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (newlist != null) {
          if (newlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only on a successful, uncancelled load.
            Audioplayer_1600045704_b16713635f_PlaylistManager.currentPlaylist = newlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // Here status holds the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist basePlaylist = Audioplayer_1600045704_b16713635f_PlaylistManager.currentPlaylist;
        Playlist expanded = null;
        // NOTE: the id of the base playlist, reported if an error occurs
        String id = null;
        boolean saveAfterExpanding = false;
        String filename = null;
        
        if (basePlaylist != null) {
          id = basePlaylist.id;
          // Each id defaults to 0 when absent, and all four are passed to getStringArray, so
          // callers must supply every one.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Example: a null filename passes the empty-string test, so with the flag set
          // savePlaylist still runs and reports ERROR_SAVING; an empty filename skips saving.
          saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          } else if (basePlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The builder keeps the base playlist's id and title, and the next lines copy its
              // remaining metadata.
              expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] track_types = resources.getStringArray(trackTypesResId);
                // add description, author, category and artwork
                expander.description = basePlaylist.description;
                expander.author = basePlaylist.author;
                expander.category = basePlaylist.category;
                expander.artwork = basePlaylist.artwork;
                expander.ownerClassName = basePlaylist.ownerClassName;
                expanded = expander.addTracks(files, titles, descriptions, track_types).build();
              }
            }
          }
        }
        
        // The cancel check comes first, so a build cancelled from the main thread is not published
        // even if it returned a playlist.
        if (basePlaylist != null && expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        } else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told with the base playlist, before currentPlaylist is switched to the
          // expanded one.
          AudioService.onPlaylistExpanded(basePlaylist);
          if (expanded != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1600045704_b16713635f_PlaylistManager.currentPlaylist = expanded;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          
          
          // Runs after the broadcast, so listeners get PLAYLIST_EXPANDED first and then
          // PLAYLIST_SAVED or ERROR, while status moves EXPANDED, SAVING, then SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding) savePlaylist(expanded, filename);
        } else {
          // Reached when there is no current playlist, resources are null, or the build returned
          // null.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // The playlist saved is whichever one is current when this intent is processed, not when
        // it was sent.
        final Playlist playlist = Audioplayer_1600045704_b16713635f_PlaylistManager.currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand()
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, fails with ERROR_SAVING before any file is
    // touched.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader field is replaced, so onDestroy and cancel now act on this saving loader instead
    // of any earlier one.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private void broadcastSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The key parameter is the preferences key; the value stored is the enum constant's name.
   */
  private void saveStatus(String status_extra, PlaylistStatus status) {
    final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(status_extra, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns null on every failure; the status set here records why. If the loader ends cancelled
   * without failing, status stays LOADING and onHandleIntent reports the cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the read, so the age is measured from when loading started.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) { // playlist has been read correctly
          final long age = now - loader.timestamp;
          // Example: maxAge 86,400,000 and a timestamp 25 hours old gives age 90,000,000, which is
          // too old, so STALE and null. A negative age (a future timestamp) is also stale, and
          // maxAge 0 skips the check.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    // Without a stored key the result is UNKNOWN; a stored string is converted with valueOf, which
    // throws if it names no constant.
    if (sp != null && sp.contains(STATUS)) status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  /**
   * Lets other classes replace the playlist that later expand and save intents work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
}
