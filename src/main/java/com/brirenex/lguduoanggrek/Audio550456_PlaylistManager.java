/*
 * Loads a playlist from a URI, builds an expanded copy of the shared current playlist from
 * string-array resources, and saves a playlist to a file, each started by an intent action and run
 * one at a time on the service's worker thread. Every status change is kept in a volatile field
 * and also written to private shared preferences, so other components can poll it through
 * readStatus and the is-helpers. Results go out as local broadcasts, and a successful load or
 * expansion also replaces the static current playlist that the expand and save actions read. A
 * cancel intent is caught in onStartCommand on the main thread, so it can flag the loader and
 * expander while onHandleIntent is still working.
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
 * Loads, expands and saves the playlist in the background and reports
 * progress through local broadcasts.
 */
public class Audio550456_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; set by broadcastLoaded, broadcastExpanded
	 * and setCurrentPlaylist. When it is null, the expand action ends with ERROR_EXPANDING and the
	 * save action ends with ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy. The not-loaded and
	 * error broadcasts also send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Keeps the field and the stored value in step; callers set the status before broadcasting
	 * because the broadcast methods read this field.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	// actions
	private static final String ACTION_LOAD =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.action.CANCEL";

	// broadcasts
	private static final String BROADCAST_LOADED =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.ERROR";

	// extra data
	private static final String EXTRA_FILENAME =
			"com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or below turns the age check off; when the extra is absent, onHandleIntent
	 * uses 86400000 ms, which is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE =
			"com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays; each one defaults to 0 when the extra is absent.
	 */
	private static final String EXTRA_FILES_RESID =
			"com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID =
			"com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID =
			"com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RESID =
			"com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANSION =
			"com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID";

	// constants
	private static final String PREFS =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager";
	private static final String NAME_PREFIX =
			"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.";
	/**
	 * readStatus tests for the literal "STATUS", which matches this key.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Set on the main thread by a cancel intent and checked on the worker thread, so it must be
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Both fields are replaced on the worker thread and reached from the main thread by cancel and
	 * onDestroy; savePlaylist also reuses loader to write.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set in onCreate, which has to run before any broadcast method is called.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio550456_PlaylistManager() {
		super("Audio550456_PlaylistManager");
	}
	
	/**
	 * A max age of 0 skips the age check, so a playlist stored at any time is accepted.
	 */
	static Intent createLoadIntent (Context ctx, String uri) {
		Intent loadIntent = new Intent (Audio550456_PlaylistManager.ACTION_LOAD, null, ctx, Audio550456_PlaylistManager.class);
		loadIntent.putExtra(Audio550456_PlaylistManager.EXTRA_FILENAME, uri);
		loadIntent.putExtra(Audio550456_PlaylistManager.EXTRA_MAX_AGE,0l);
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so it can stop work that onHandleIntent is still
		// doing; super still queues the cancel intent, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Leaves the loader alone during SAVING, because savePlaylist puts a writing loader into
		// the same field.
		if (status != PlaylistStatus.SAVING && loader != null) {
			boolean loaderMayBeBusy = loader.isPending() || loader.isRunning();
			if (loaderMayBeBusy) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			boolean expanderMayBeBusy = expander.isRunning() || expander.isPending();
			if (expanderMayBeBusy) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	static PlaylistStatus readStatus (ContextWrapper cw) {
		// Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if
		// the stored text is not the name of a constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString =
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static boolean isExpanding (ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving (ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as saving too, since an expansion can end in a save when
		// EXTRA_SAVE_AFTER_EXPANSION is set.
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading (ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefsName () {
		// Returns the dotted prefix, while this class stores its status under PREFS, which has no
		// trailing dot.
		return NAME_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void putStatus (String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows; the blocking happens on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when the status becomes FRESH. It returns null when the load is
	 * cancelled, fails, is too old or throws. A cancelled load leaves the status unchanged, and a
	 * failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist (final String playlistUriString,
			final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request.
				long t0 = System.currentTimeMillis();
				loader.load(this, playlistUriString);
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading was cancelled or failed
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: t0 = 1,000,000 and timestamp = 900,000 give age 100,000, which is
					// within the 86,400,000 default, so the playlist is FRESH; a timestamp later
					// than t0 gives a negative age, which is STALE when maxAgeMillis > 0.
					long age = t0 - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0l || age > maxAgeMillis)) {
						// the playlist is older than the allowed maximum age
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null or empty filename, or a null playlist, is rejected before any writing and reported
	 * with the given filename.
	 */
	private void savePlaylist (final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a fresh loader used for writing; this replaces any loader left
		// over from a load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { return; }
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * This method handles only one intent at a time
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation, so pollers see it at once; a missing URI
			// replaces it with ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String playlistUriString =
					intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
					86400000l);
			if (playlistUriString == null ||
					"".equals(playlistUriString)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistUriString, null);
				return;
			}
			/*
			 * Retrieve and load the playlist content
			 */
			Playlist playlist = loadPlaylist(playlistUriString, maxAgeMillis);
			// A cancel can arrive through onStartCommand while loadPlaylist runs;
			// CANCELLED_LOADING then overwrites whatever loadPlaylist set, even FRESH.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				// loading and expanding operations were cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistUriString, null);
				return;
			} else {
				// loading and expanding operations were not cancelled
				if (playlist != null) {
					/*
					 * Broadcast that playlist loaded successfully
					 */
					broadcastLoaded(playlist, playlistUriString);
					return;
				} else {
					// This covers STALE, NOT_FOUND and ERROR_LOADING; receivers can tell them
					// apart only by EXTRA_STATUS.
					broadcastNotLoaded(playlistUriString);
					return;
				}
			}
		}
		if (ACTION_EXPAND.equals(action)) {
			// new expansion
			setStatus(PlaylistStatus.EXPANDING);

			/*
			 * Get saved instance of the playlist, if present
			 */
			Playlist playlist = currentPlaylist;
			// Kept for the error broadcasts sent after expansion.
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				// playlist == null
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			boolean saveAfterExpanding = false;

			int filesResId =
					intent.getIntExtra(EXTRA_FILES_RESID, 0);
			int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RESID, 0);
			int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
			int typesResId =
					intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);

			String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// A null filename also passes this check, and with the flag set savePlaylist then
			// rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
			}

			/*
			 * Expand and get tracks
			 */
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(
							playlist.id, playlist.title);
					if (expander != null) {
						String[] files =
								resources.getStringArray(filesResId);
						String[] titles =
								resources.getStringArray(titlesResId);
						String[] descriptions =
								resources.getStringArray(descriptionsResId);
						String[] types =
								resources.getStringArray(typesResId);
						// Copies the metadata of the current playlist into the builder before the
						// four resource arrays are added as tracks.
						Playlist.PlaylistBuilder builder = expander;
						builder.author = playlist.author;
						builder.artwork = playlist.artwork;
						builder.ownerClassName = playlist.ownerClassName;
						builder.description = playlist.description;
						builder.category = playlist.category;
						expandedPlaylist = builder
								.addTracks(files, titles, descriptions, types)
								.build();
					}
				}
			}

			// Checked after build, because a cancel from onStartCommand can mark the expander
			// while it runs.
			if (expander != null && expander.isCancelled()) {
				// expansion cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				if (expandedPlaylist != null) {
					// Order: EXPANDED is stored, AudioService is notified with the playlist read
					// at the start, the broadcast replaces currentPlaylist, and then an optional
					// save moves the status on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					// playlist expanded successfully
					broadcastExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// playlist expansion not successful
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or sets ERROR_SAVING when its input is rejected.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist =
					currentPlaylist;
			String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		// Cancel intents reach this point because onStartCommand passes them on to super.
		if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
			return;
		}
	}

	private void broadcastLoaded (Playlist playlist, String playlistUriString) {
		Intent bi = new Intent ();
		bi.setAction(BROADCAST_LOADED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is replaced before sending, so receivers that call
		// getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		bi.putExtra(EXTRA_FILENAME, playlistUriString);
		bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(bi);		
	}

	private void broadcastNotLoaded (String playlistUriString) {
		Intent bi = new Intent ();
		bi.setAction(BROADCAST_NOT_LOADED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		bi.putExtra(EXTRA_FILENAME, playlistUriString);
		broadcaster.sendBroadcast(bi);		
	}

	private void broadcastSaved (String filename) {
		Intent bi = new Intent ();
		bi.setAction(BROADCAST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bi);		
	}

	private void broadcastExpanded (Playlist playlist) {
		Intent bi = new Intent ();
		bi.setAction(BROADCAST_EXPANDED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// From here on, expand and save work on the expanded playlist.
		currentPlaylist = playlist;
		bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(bi);		
	}

	/**
	 * serializedName carries a file name or URI; each extra is added only when it is not null, so
	 * receivers must expect either one to be missing.
	 */
	private void broadcastError (String serializedName,
			String playlistId) {
		Intent bi = new Intent ();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (serializedName != null) {
			bi.putExtra(EXTRA_FILENAME, serializedName);
		}
		if (playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bi);		
	}
}
