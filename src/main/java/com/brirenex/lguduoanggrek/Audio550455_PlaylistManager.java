/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so the static readers can report progress
 * from any component. The playlist that was last loaded or expanded is kept in a static field.
 * EXPAND builds on that playlist and SAVE writes it out. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the current loader or builder while the queued
 * work is still running.
 */
package com.brirenex.lguduoanggrek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550455_PlaylistManager extends IntentService {
	public final static String ACTION_LOAD = "com.brirenex.lguduoanggrek.Audio550455.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.brirenex.lguduoanggrek.Audio550455.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.brirenex.lguduoanggrek.Audio550455.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.brirenex.lguduoanggrek.Audio550455.PlaylistManager.action.CANCEL";
	
	/**
	 * Receivers can tell the broadcasts below apart by these action names. Every one of them
	 * carries EXTRA_STATUS except the loaded, expanded and saved ones.
	 */
	public final static String BROADCAST_PREFIX = "com.brirenex.lguduoanggrek.Audio550455.PlaylistManager.broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public final static String EXTRA_FILENAME = "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_STATUS = "com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public final static String PREFERENCES_FILENAME = "com.brirenex.lguduoanggrek.Audio550455.PlaylistManager";
	private final static String PREFERENCES_STATUS = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Every write goes through setStatus, which also persists the value under PREFERENCES_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance. It is replaced when a load or expand succeeds,
	 * and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These three are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	/**
	 * Each ACTION_ constant is this prefix followed by "action.".
	 */
	public static String getActionPrefix() {
		return "com.brirenex.lguduoanggrek.Audio550455.PlaylistManager.";
	}
	
	/**
	 * Falls back to UNKNOWN when the key has never been written. Stored values come from name(),
	 * so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if(p != null && p.contains(PREFERENCES_STATUS)) {
			result = PlaylistStatus.valueOf(p.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as saving here and also as loading in isLoading, because an expand may end
	 * in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds an explicit intent for this service. With a max age of 0, a cached file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio550455_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the stale check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Lets a caller install a playlist directly, for example before sending EXPAND or SAVE,
	 * without loading it from a file.
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public Audio550455_PlaylistManager() {
		super("Audio550455_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, because every broadcast method sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader created for saving is not marked cancelled while SAVING, so an in-progress save
		// is left to finish. A pending or running expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, which is one day.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// No playlist ID to broadcast
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
				// Checked after loadPlaylist returns, so a cancel that arrived mid-load replaces
				// whatever status the load set with CANCELLED_LOADING.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// No playlist ID to broadcast
					broadcastError(filename, null);
					return;
				}
				if(p != null) {
					broadcastPlaylistLoaded(filename, p);
				} else {
					// A null result without a cancel leaves STALE, NOT_FOUND or ERROR_LOADING in
					// status. EXTRA_STATUS lets the receiver tell these apart.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken into a local variable so the whole expand works on one playlist even if
				// the static field is reassigned meanwhile.
				final Playlist oldPlaylist = loadedPlaylist;
				if(oldPlaylist != null) {
					final String id = oldPlaylist.id;
					// Each array ID falls back to 0 when its extra is absent.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the extra says. A null filename
					// is turned away later by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist newPlaylist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if(oldPlaylist != null) {
						final Resources r = getResources();
						if(r != null) {
							// The builder reuses the old id and title, so the expanded playlist
							// keeps the same id that receivers already know.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if(expander != null) {
								String[] files = r.getStringArray(filesArrayId), titles = r.getStringArray(titlesArrayId),
										descriptions = r.getStringArray(descriptionsArrayId), trackTypes = r.getStringArray(trackTypesArrayId);
								// Carries the old playlist's metadata over so the expanded one
								// keeps the same description, author, category and artwork.
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.artwork = oldPlaylist.artwork;
								expander.ownerClassName = oldPlaylist.ownerClassName;
								// The four arrays are passed in parallel, and build() produces the
								// new playlist from the builder's fields.
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL handled in onStartCommand can cancel the builder while build() is
					// running, so this check comes after the build.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if(newPlaylist != null) {
						// The order is: mark EXPANDED, tell AudioService about the old playlist,
						// broadcast, which also replaces loadedPlaylist, and then optionally save.
						// A save moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
				// Reached when no playlist was loaded. The error broadcast then carries only the
				// status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if(ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently held in the static field. If that is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as CANCEL arrives, rather than after
			// the job already running on the worker thread. The super call still queues the
			// intent, and onHandleIntent then ignores it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. STALE,
	 * NOT_FOUND and ERROR_LOADING tell these apart; a cancel sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				Playlist p2;
				long startTimestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(this.loader.isCancelled() || this.loader.hasFailed()) { // Already cancelled or failed
					if(this.loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Age is measured from the loader's timestamp to the start of this load. For
				// example, a limit of 86,400,000 and a file stamped 90,000,000 ms earlier gives
				// STALE. A timestamp in the future gives a negative age, which also counts as
				// STALE.
				long age = startTimestamp - this.loader.timestamp;
				// maxAgeMilliseconds = 0 means disable the stale check
				if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set and AudioService is notified before the caller broadcasts the
				// loaded playlist.
				p2 = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p2);
				return p2;
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}
	
	// Save file to local filename
	private void savePlaylist(Playlist p, String filename) {
		if(p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// No playlist ID to broadcast
			broadcastError(filename, null);
			return;
		}
		
		// Set before the loader is replaced, so an onDestroy during the save sees SAVING and does
		// not cancel it.
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a new loader and stores it in the shared field, replacing any
		// loader left from an earlier load.
		this.loader = new Playlist.PlaylistLoader(p);
		if(this.loader == null) { return; }
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			// No playlist ID to broadcast
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus in other components sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus pstat) {
		status = pstat;
		putStatus(PREFERENCES_STATUS, pstat);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences p = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if(p != null) {
			SharedPreferences.Editor edit = p.edit();
			if(edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id are added only when they are known, but the current status is
	 * always included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * loadedPlaylist is assigned before sending, so a receiver calling getLoadedPlaylist gets the
	 * playlist that was just announced.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if(p != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = p;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Like the loaded case, this replaces the static playlist before sending, so later EXPAND or
	 * SAVE intents work on the expanded one.
	 */
	private void broadcastPlaylistExpanded(Playlist p) {
		if(p != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = p;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Only the filename is sent. Receivers can read the saved playlist through getLoadedPlaylist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
