/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * result as a local broadcast. The action of each queued Intent picks one branch in
 * onHandleIntent. Every status change goes both to a volatile field and to SharedPreferences under
 * "STATUS", so the static helpers let other components poll progress without binding. The current
 * playlist sits in a static field: a successful load or expansion replaces it and expand and save
 * read it, so a load or setCurrentPlaylist must come first. Cancel requests are acted on at once
 * in onStartCommand, which flags the running loader or builder for the worker thread to notice.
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

public class Audio550460_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name below is built from this string; the extras spell out their
	 * own prefix instead.
	 */
	public static String getActionPrefix() {
		return "com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.";
	}
	
	public Audio550460_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audio550460_PlaylistManager");
	}
	
	// intent extras
	public static final String EXTRA_FILENAME = "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME",
							   EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS",
							   EXTRA_FILES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID",
							   EXTRA_TITLES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID",
							   EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							   EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							   EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							   // useful for when operation does not complete successfully
							   EXTRA_STATUS = "com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS",
							   EXTRA_PLAYLIST_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID";
	// intent actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD",
								ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
								ACTION_SAVE = getActionPrefix() + "action.SAVE",
								ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	// local broadcast actions
	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
							   PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
							   PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
							   PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
							   ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * The result comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR local broadcast;
	 * ERROR also covers a cancelled load.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio550460_PlaylistManager.class);
		intent.putExtra(Audio550460_PlaylistManager.EXTRA_FILENAME, filename);
		// a max age of 0 accepts a playlist of any age
		intent.putExtra(Audio550460_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); 
		
		return intent;
	} // === static Intent buildLoadIntent(Context context, String filename) ===
	
	/**
	 * Loads the playlist from the given file. A playlist older than maxAge is reported as stale
	 * and not returned; a maxAge of 0 or less accepts a playlist of any age.
	 * 
	 * @param filename
	 * @param maxAge
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;

		// Kept in the field rather than a local so that onStartCommand and onDestroy, on the main
		// thread, can mark this load cancelled while it runs.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is read before the load, so the age runs from the start of the call,
				// not from when reading finished.
				long now = System.currentTimeMillis();
				long age = 0;
				
				loader.load(this, filename);
				
				// A cancelled load without an exception returns null and leaves the status as the
				// caller set it; a failed one sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) { // load neither cancelled nor failed
					age =  now - loader.timestamp;
					// With maxAge 3600000 and a file stamped 7200000 ms before now, age is
					// 7200000, which is past the limit, so the method returns null with STALE; a
					// timestamp in the future gives a negative age and is also stale unless maxAge
					// is 0 or less.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) // ensures we don't have a negative value
						p = loader.getPlaylist(this);
					else {
						setStatus(PlaylistStatus.STALE); // file is stale
						return p;
					}
						
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				} else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one because FileNotFoundException is
				// its subclass; swapped, NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} // === if(loader != null) ===
		
		return p;
	} // === private Playlist loadPlaylist(String filename, long maxAge) ===
	
	/**
	 * Returns UNKNOWN until setStatus has run once in this app; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager", Context.MODE_PRIVATE);
		
		if(settings != null) {
			if(settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	} // === readStatus(ContextWrapper) ===

	/**
	 * Static, so it outlives the service instance and each intent; static accessors share it with
	 * the rest of the package.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The do/while(false) lets a null playlist or empty filename break out to the shared
	 * ERROR_SAVING status and ERROR broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		do {
			if(playlist == null)
				break;
			
			if(filename == null || "".equals(filename))
				break;

			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null)
				return;

			try {
				loader.save(this, filename);
				// SAVED is set before the broadcast, so a receiver that calls readStatus already
				// sees it.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		} while(false);

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // === savePlaylist(Playlist playlist, String filename) ===
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; the worker checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the persisted status matches the field before any
		// broadcast that follows.
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if(settings != null) {
			editor = settings.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	} // === putStatus(String, PlaylistStatus) ===

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both helpers read the persisted value, so they reflect the last status any instance wrote,
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if(playlist == null) // should never happen
			return;

		// send local broadcast that expansion was successful
		Intent intent = new Intent();
        intent.setAction(Audio550460_PlaylistManager.PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        // The expanded playlist becomes the current one, so a later ACTION_SAVE writes the
        // expanded list.
        setCurrentPlaylist(playlist);
        intent.putExtra(Audio550460_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
	} // === broadcastExpanded(Playlist playlist) ===

	private void broadcastLoaded(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename))
			return;

		// send local broadcast that load was successful
		Intent intent = new Intent();
        intent.setAction(Audio550460_PlaylistManager.PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(Audio550460_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio550460_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
	} // === broadcastLoaded(Playlist playlist, String filename)

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(Audio550460_PlaylistManager.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio550460_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(Audio550460_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read EXTRA_STATUS to tell which failure occurred, since every error uses the
        // one ERROR action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this, so it must be set before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	} // === onDestroy() ===

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; buildLoadIntent
				// always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation wins over the load result: the cancel flag, a loader flagged by
				// onStartCommand, or a cancelled builder left from an earlier expansion all report
				// CANCELLED_LOADING.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Null here covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
				// receivers which.
				if(playlist == null) {
					// send local broadcast that load was not successful
					Intent localIntent = new Intent();
			        localIntent.setAction(Audio550460_PlaylistManager.PLAYLIST_NOT_LOADED);
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
			        localIntent.putExtra(Audio550460_PlaylistManager.EXTRA_STATUS, status.name());
			        localIntent.putExtra(Audio550460_PlaylistManager.EXTRA_FILENAME, filename);
			        broadcaster.sendBroadcast(localIntent);
					return;
				}

				broadcastLoaded(playlist, filename);
			} // === if ACTION_LOAD ===
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist newPlaylist = null;
				String playlistId = null;

				// intent extras
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With a null filename and the extra true, saveAfterExpanding is true and
				// savePlaylist later rejects it with ERROR_SAVING after the EXPANDED broadcast.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Expansion builds on the current playlist, so without a prior load or
				// setCurrentPlaylist it fails at once.
				if(playlist != null)
					playlistId = playlist.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
					
				// do/while(false) so the other early exits still reach the shared cancellation and
				// result checks below.
				do {
					if(cancelled) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return; // don't save expanded playlist
					}
					
					if(playlist == null)
						break;
					
					Resources res = getResources();
					if(res == null)
						break;

					// Stored in the field so a cancel request can reach the builder while tracks
					// are added.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

					if (expander != null) {
						String[] files = res.getStringArray(filesResId),
								 titles = res.getStringArray(titlesResId),
								 descs = res.getStringArray(descriptionsResId),
								 types = res.getStringArray(trackTypesResId);

						// The expanded playlist keeps the metadata of the source playlist.
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						expander.ownerClassName = playlist.ownerClassName;

						// The four arrays are passed together; newPlaylist stays null if the loop
						// breaks out early.
						newPlaylist = expander.addTracks(files, titles, descs, types).build();
					} // === if (expander != null) ===

				} while(false);

				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while the broadcast and current
					// playlist carry the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(newPlaylist);

					// The save runs after the EXPANDED broadcast, so receivers get
					// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
					if(saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} // === if ACTION_EXPAND ===
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		} // === if(intent != null) ===
	} // === onHandleIntent(Intent) ===
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent waits behind queued work, so the cancel reaches a task that is
			// already running.
			if(ACTION_CANCEL.equals(action)) {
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
			
		// The cancel intent still goes to super, so it is queued and later reaches onHandleIntent,
		// where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
