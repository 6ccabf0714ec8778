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

import lombok.AccessLevel;
import lombok.Getter;

/**
 * This service is responsible for loading and managing playlists.
 */
public class Audio550473_PlaylistManager extends IntentService {
	// Broadcast actions.
	/**
	 * Action for broadcasting a "playlist loaded" message.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Action for broadcasting a "playlist not loaded" message.
	 */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action for broadcasting a "playlist saved" message.
	 */
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Action for broadcasting a "playlist expanded" message.
	 */
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action for broadcasting an error message.
	 */
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Service request actions.
	/**
	 * An action indicating a request to load a playlist.
	 */
	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * An action indicating a request to save the playlist.
	 */
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * An action indicating a request to expand the playlist.
	 */
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * An action indicating a request to cancel an operation.
	 */
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Extras.
	/**
	 * An extra indicating the filename for loading/saving data.
	 */
	public final static String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";

	/**
	 * An extra indicating the maximum age for a playlist to be loaded.
	 * An existing playlist file is considered stale and ignored if it is older than this age.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";

	/**
	 * An extra indicating the playlist ID.
	 */
	private final static String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";

	/**
	 * An extra indicating the resource ID of the string array for file names.
	 */
	private final static String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";

	/**
	 * An extra indicating the resource ID of the string array for titles.
	 */
	private final static String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";

	/**
	 * An extra indicating the resource ID of the string array for album descriptions.
	 */
	private final static String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";

	/**
	 * An extra indicating the resource ID of the string array for track types.
	 */
	private final static String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";

	/**
	 * An extra indicating whether the playlist should be saved after expanding it.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";

	/**
	 * An extra for storing the status of an operation.
	 */
	private final static String EXTRA_STATUS = getExtraPrefix() + "STATUS";

	/**
	 * The shared preferences key under which the status is persisted.
	 */
	private final static String KEY_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread, and cancellation crosses between them.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * The playlist that was last loaded or expanded by this service.
	 */
	@Getter(AccessLevel.PACKAGE)
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the status; setStatus keeps it equal to the value persisted under
	 * KEY_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String TAG = Audio550473_PlaylistManager.class.getSimpleName();

	public Audio550473_PlaylistManager() {
		// TAG becomes the name of the IntentService worker thread.
		super(TAG);
	}

	/**
	 * Returns an Intent to begin the loading of the playlist at the current Context.
	 * The Intent is tailored to the specifics of this service to simplify execution.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Built with an explicit component, so this service receives the intent regardless of
		// other handlers for the action.
		Intent i = new Intent(Audio550473_PlaylistManager.ACTION_LOAD, null, context, Audio550473_PlaylistManager.class);
		i.putExtra(Audio550473_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns the stale check off; without this extra, onHandleIntent falls back
		// to 86400000 ms (24 * 60 * 60 * 1000, one day).
		i.putExtra(Audio550473_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // Stale playlists are always loadable.
		return i;
	}

	/**
	 * Loads the playlist from the specified file name.
	 * @param filename the filename to the playlist file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before open, so the age is measured from when this request
				// started rather than after the file is opened.
				long tsp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A file timestamp in the future gives a negative age, which counts as stale
					// unless the limit is 0 or less. With a limit of 86400000 and a file written
					// 90000000 ms ago, the result is STALE.
					long ageMillisecs = tsp - loader.timestamp;
					if (maxAgeMillisecs <= 0L // No stale limit, all playlists are loadable.
							|| (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) { // Stale limit within validation.
						// FRESH is persisted before AudioService is told, so anything that reads
						// the status from that callback already sees the loaded state.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
		// Null means the playlist was stale, missing, failed to read, or open reported
		// cancellation or an error.
		return playlist;
	}

	/**
	 * Returns the status of the service as persisted in shared preferences.
	 * @param context the Context to access shared preferences.
	 * @return the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// Only saveStatus writes this key, using name(), so renaming a PlaylistStatus
				// constant makes valueOf throw for values already stored.
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the prefix for all action and broadcast constants of this service.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast string is derived from this, so changing it breaks intents
		// built by any sender that holds the old strings.
		return "com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.";
	}

	/**
	 * Returns the prefix for all extras of this service.
	 */
	private static String getExtraPrefix() {
		// Extras use a different prefix from actions, without the class-specific part.
		return "com.brirenex.lguduoanggrek.PlaylistManager.extra.";
	}

	/**
	 * Returns the name of the shared preferences for this service.
	 */
	private static String getSharedPrefsName() {
		// Changing this name loses the persisted status, and readStatus then returns UNKNOWN.
		return "com.brirenex.lguduoanggrek.Audio550473.PlaylistManager";
	}

	// Modifies the current playlist.
	static void setCurrentPlaylist(Playlist p) {
		// The field is static, so the playlist outlives each service instance, which an
		// IntentService stops once its queue is empty.
		currentPlaylist = p;
	}

	/**
	 * Saves the specified playlist using the specified file name.
	 *
	 * @param currentPlaylist the Playlist to save.
	 * @param filename        the filename to the playlist file.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// A null or empty filename, or no playlist, never reaches Storage. It is reported as
		// ERROR_SAVING.
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING has to be set before the write, because onDestroy skips cancelling the loader
		// while this status holds.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The persisted copy is what isExpanding and the other static checks read from outside this
	 * service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * Broadcasts a playlist saved message.
	 *
	 * @param filename the filename of the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Persists the status for reading in later.
	 *
	 * @param key    the key to store the status under.
	 * @param status the status value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getSharedPrefsName(), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() is synchronous. This runs on the worker thread, and the status is
				// readable from other components as soon as it returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message.
	 *
	 * @param filename   the filename involved in the error.
	 * @param playlistId the ID of the playlist involved in the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must call setStatus before broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Checks whether the persisted status says the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether the persisted status says the playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether the persisted status says the playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so a write in progress can finish.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loader if it is still operating and there's nothing important to save.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Catches a cancel from onStartCommand that arrived during the load, even if a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// A missing id stays 0. That names no resource, so getStringArray below throws
					// and callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// For a null filename this is still true when requested. The later save then
					// ends in ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before expansion starts skips building altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						final Resources res = getResources();
						if (oldPlaylist != null && res != null) {
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								// The string arrays describing the tracks to add.
								String[] fileNameArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// The new playlist takes over the old one's folder, description, author,
								// category and artwork.
								expander.folder = oldPlaylist.folder;
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.artwork = oldPlaylist.artwork;
								expander.ownerClassName = oldPlaylist.ownerClassName;
								newPlaylist =
										expander.addTracks(fileNameArray, titlesArray, descriptionsArray,
												trackTypesArray).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only after a successful, uncancelled
							// expansion.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation request should be processed in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread. onHandleIntent runs intents one at a time and
		// would only see a CANCEL after the current job ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it has no
		// effect.
		return super.onStartCommand(intent, flags, startId);
	}
}
