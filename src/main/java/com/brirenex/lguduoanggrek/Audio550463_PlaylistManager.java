/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences under "STATUS", so the static helpers can report progress to other components.
 * Results go out as local broadcasts carrying the status name, filename or playlist id. The static
 * lastPlaylist links the steps: a successful LOAD stores it, EXPAND rebuilds it with tracks from
 * string-array resources and replaces it, and SAVE writes it out. CANCEL is acted on in
 * onStartCommand on the main thread, so it can interrupt work already running.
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

public class Audio550463_PlaylistManager extends IntentService {

	/**
	 * getPrefix exposes this prefix, so receivers outside the class can build the broadcast action
	 * names it starts.
	 */
	private static final String ACTION_PREFIX = "com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.";
	private static final String PREFS_NAME = "com.brirenex.lguduoanggrek.Audio550463.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reused by both loading and saving; savePlaylist replaces it with a loader wrapping the
	 * playlist being written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so once a CANCEL arrives, later LOAD and EXPAND work in the same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and can be read or seeded through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio550463_PlaylistManager() {
		super("Audio550463_PlaylistManager");
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which requires maxAgeMs > 0. A
	 * LOAD intent without this extra falls back to 86,400,000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio550463_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string always comes from name()
	 * in saveStatus, so valueOf gets a valid constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand can be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    @Override
    public void onDestroy() {
		// The loader is left alone while SAVING, because then it holds the playlist being written
		// rather than a load in progress.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction(); 
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so a bad filename still moves the status
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L
				);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Checked after loadPlaylist returns because CANCEL can arrive mid-load.
					// Cancellation wins even if a playlist was loaded and loadPlaylist already set
					// FRESH and notified AudioService.
					if (cancelled || 
						loader != null && loader.isCancelled() ||
						expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// updating the last loaded playlist
							lastPlaylist = playlist;
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
								EXTRA_FILENAME,
								filename
							);
							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id
							);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status extra holds what loadPlaylist set (STALE, NOT_FOUND or
						// ERROR_LOADING).
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}	
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist left here. With nothing
				// stored, it ends in ERROR_EXPANDING with neither filename nor id.
				final Playlist playlist = lastPlaylist; // the playlist to be expanded
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra gives 0, which is not a valid resource id, so the
					// getStringArray call for it below would throw.
					final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 
						0
					);
					final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 
						0
					);
					final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 
						0
					);
					final int typesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 
						0
					);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder takes only the id and title. The other metadata is
							// copied across below, so the expanded playlist keeps the original's
							// artwork, owner, category, folder and description.
							expander = new Playlist.PlaylistBuilder(
								playlist.id,
								playlist.title
							);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
								expander.artwork = playlist.artwork;
								expander.ownerClassName = playlist.ownerClassName;
								expander.category = playlist.category;
								expander.folder = playlist.folder;
								expander.description = playlist.description;
								expandedPlaylist = expander.addTracks(
									files,
									titles,
									descriptions,
									types
								).build();	
							}
						}
					}
					// Checked again after building, because expander.cancel() may run from
					// onStartCommand or onDestroy while addTracks is working.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// lastPlaylist is replaced, and it receives the pre-expansion playlist
						// object.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								expandedPlaylist.id
							);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED and then
						// SAVING followed by SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves lastPlaylist as it stands. If no playlist has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	/**
	 * Cancellation is flagged here, on the main thread, so it takes effect while onHandleIntent is
	 * still busy. The intent is still passed to super and queued, but onHandleIntent does nothing
	 * with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Returns null for stale, failed, missing or cancelled loads, with the status set to match. A
	 * cancelled load sets no status here, leaving LOADING for the caller to replace with
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			long currentTime = 0;
			PlaylistStatus errorStatus = null;
			try {
				// The time is taken before load, so age is measured from the start of the call.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					// A negative age, meaning timestamp is later than now, counts as stale just
					// like an old file. Example: maxAgeMs 86,400,000 and timestamp 25 hours ago
					// give an age of 90,000,000, so the result is STALE.
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException x) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException x) {
				x.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) setStatus(errorStatus);
		}
		return playlist;
	}
	/**
	 * Rejects a null playlist or a null or empty filename before touching any file.
	 */
	private void savePlaylist(Playlist src, String filename) {
		if (src == null || filename == null || "".equals(filename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field while status is SAVING, which is why onDestroy
			// does not cancel it.
			loader = new Playlist.PlaylistLoader(src);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} 
			catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	/**
	 * commit writes synchronously, so the new status is visible to readStatus as soon as setStatus
	 * returns.
	 */
	private void saveStatus(String key, PlaylistStatus status_to_save) {
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status_to_save.name());
				editor.commit();
			}
		}
	}
	/**
	 * The field feeds the status extra of broadcasts, and the preference feeds readStatus and the
	 * is* helpers.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Receivers tell error kinds apart by the status extra. Filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Lets other code seed the playlist used by EXPAND and SAVE without running a LOAD.
	 */
	static void setCurrentPlaylist(Playlist value) {
		lastPlaylist = value;
	}
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
}
