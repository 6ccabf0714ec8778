/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each action first records a PlaylistStatus
 * with setStatus, which keeps it in a field and also persists it to private shared preferences, so
 * the static readStatus helpers can query progress from any context. A successful load or expand
 * stores its result in the static currentPlaylist, which later expand and save requests take as
 * their input. A cancel intent is acted on in onStartCommand, which sets volatile flags that the
 * worker checks after loading or expanding.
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

public class Audio550467_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL = "com.brirenex.lguduoanggrek.Audio550467."
			+ "PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.brirenex.lguduoanggrek.Audio550467."
			+ "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.lguduoanggrek.Audio550467."
			+ "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirenex.lguduoanggrek.Audio550467."
			+ "PlaylistManager.action.SAVE";
	private static final String PREF_STATUS = "STATUS";
	public static final String EXTRA_FILENAME = "com.brirenex.lguduoanggrek."
			+ "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lguduoanggrek."
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.lguduoanggrek."
			+ "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lguduoanggrek."
			+ "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lguduoanggrek."
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lguduoanggrek."
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Shared by every instance of the service; it is set by successful loads and expansions and by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus; sendErrorBroadcast and the not-loaded broadcast
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on a cancel intent while onHandleIntent may be running on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so a cancel intent or onDestroy can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.lguduoanggrek.Audio550467."
			+ "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.lguduoanggrek.Audio550467."
			+ "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.lguduoanggrek.Audio550467."
			+ "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.lguduoanggrek.Audio550467."
			+ "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.brirenex.lguduoanggrek.Audio550467."
			+ "PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.brirenex.lguduoanggrek."
			+ "PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.brirenex.lguduoanggrek."
			+ "PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lguduoanggrek."
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio550467_PlaylistManager() {
		super("Audio550467_PlaylistManager");
	}

	/**
	 * The max age is set to 0, which makes loadPlaylist skip the age check, so a playlist read
	 * through this intent is accepted however old it is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio550467_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable or too old, or
	 * when the read was cancelled. Example: with maxAgeMilliSecs 86400000 and a stored timestamp
	 * 90000000 ms before now, the age exceeds the limit, so status becomes STALE and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before the read, so the age is measured from when loading started rather than
			// when it finished.
			long nowMilliSecs = System.currentTimeMillis();
			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				long ageMillis = nowMilliSecs - loader.timestamp;

				if (maxAgeMilliSecs > 0) {
					// A negative age means the stored timestamp lies after now; that case is
					// treated as stale too.
					if ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				
				// Notifies the audio service of the new playlist before onHandleIntent broadcasts
				// it.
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

		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted in the same preferences file, and returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.brirenex.lguduoanggrek.Audio550467.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getKeyPrefix() {
		return "com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A missing playlist or an empty filename is reported as ERROR_SAVING plus an error broadcast,
	 * without touching storage. On success it broadcasts PLAYLIST_SAVED with the filename; on
	 * IOException it logs the trace and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
	}

	/**
	 * Both copies change together: the field feeds outgoing broadcasts, while the preferences copy
	 * is what readStatus and the static is... helpers see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.brirenex.lguduoanggrek.Audio550467.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it is sent.
				prefEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failure status before calling this; the
	 * filename and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String failedFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (failedFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, failedFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it has to exist before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destruction a loader is marked cancelled only when no save is in progress; the
		// builder is cancelled whenever it is still pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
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
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// An absent or empty filename fails at once as ERROR_LOADING, without creating a
				// loader.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Checked before the null test, so a cancelled read is reported as
				// CANCELLED_LOADING through BROADCAST_ERROR rather than as not loaded.
				if ((cancelled)
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the input for later expand and save
						// requests.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status lets receivers tell STALE, NOT_FOUND, ERROR_LOADING, or a
					// still-LOADING cancelled read apart.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist left by a previous load or expand; with none,
				// it fails as ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String unexpandedId = sourcePlaylist.id;

				Playlist playlist = null;
				// Each resource id defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String destDir = intent.getStringExtra(EXTRA_FILENAME);

				// Saving follows only when the flag is set and the destination isn't the empty
				// string; a null destination passes this test and then fails inside savePlaylist
				// with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(destDir))
						&& (intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, sourcePlaylist.id);
					return;
				} else {
					if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the source's id, title, description,
							// category, author, artwork and owner class name, and takes its tracks
							// from the four parallel string arrays.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.author = sourcePlaylist.author;
								expander.artwork = sourcePlaylist.artwork;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								playlist = expander.addTracks(files,
										titles, descriptions,
										trackTypes).build();
							}
						}
					}
				}

				// A cancel that arrives during the build is caught here and reported with the
				// source playlist's id.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(sourcePlaylist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs only after the expanded broadcast, so receivers get EXPANDED before any
					// SAVING or SAVED status.
					if (saveAfterExpanding) {
						savePlaylist(playlist, destDir);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, unexpandedId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand, this intent is here to guarantee
				// onStartCommand is called
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A cancel is acted on here, when the intent is delivered and before it is queued for
			// the worker, so it can reach a load or expansion already running; stopSelf then asks
			// the service to stop.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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

}
