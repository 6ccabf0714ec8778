/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader
 * and can reject it as stale. An expand builds a new playlist from four string-array resources on
 * top of the current one and can then save it. The result is held in a static field shared with
 * callers. Each status change is also written to private SharedPreferences so readStatus can
 * report progress, and a cancel intent acts at once on the main thread.
 */
package com.brirenex.lguduoanggrek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550471_PlaylistManager extends IntentService {
	/**
	 * Also serves as the SharedPreferences file name that holds the status, so changing it makes
	 * readStatus lose earlier values.
	 */
	private static final String ACTION_PREFIX = "com.brirenex.lguduoanggrek.Audio550471.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.brirenex.lguduoanggrek.PlaylistManager";
	static final String			ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";	
	static final String			ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";	
	static final String			ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	static final String			ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this process see them.
	 */
	static final String			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String 		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String			BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";   
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING"; 
    private static final String KEY_STATUS = "STATUS";
    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylistFile, so any saved copy is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
								   Audio550471_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }
    /**
     * Static so the playlist outlives a single intent or service instance; it is replaced after
     * each successful load or expand and read by save and expand.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Reads the last status persisted by any instance and returns UNKNOWN when none is stored;
     * valueOf needs the stored string to be a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code> constructor
	 * with a name for the worker thread.
	 */
	public Audio550471_PlaylistManager() {
		super("Audio550471_PlaylistManager");
	}
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request; nothing in this class resets it, so later load or expand requests
	 * handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	/**
	 * Stops a pending or running loader or expander when the service goes away, but leaves the
	 * loader alone while the status is SAVING so that a save under way is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// a busy loader is cancelled, but not while saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action sets its starting status first, so readStatus reports LOADING, EXPANDING or
		// SAVING while the work runs.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
			    
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // A missing extra means a one-day limit of 86400000 ms; 0 or less disables the
			    // check.
			    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			    Playlist playlist = null;
			    if(filename != null && !"".equals(filename)) {
			    	playlist = loadPlaylistFile(filename, maxAge);
			    	
					// Cancellation is checked only after the load returns, so a load cancelled
					// midway reports CANCELLED_LOADING even if it produced a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
			    }
			    else {
					// A null or empty filename fails at once with ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			    
			    // Broadcast loaded playlist or not loaded
			    if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Publishing before sending lets receivers read the playlist with
					// getCurrentPlaylist as soon as the broadcast arrives.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio550471_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(Audio550471_PlaylistManager.EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(Audio550471_PlaylistManager.EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a prior successful load; with no current playlist it fails with
				// ERROR_EXPANDING and no filename or id.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving; a null filename with the flag set
					// still reaches savePlaylistFile, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
												 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies id, title and metadata from the current playlist
							// and adds tracks from four string arrays; each resource id must name
							// a string array, as getStringArray throws for an unknown id such as
							// the default 0.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] expandedFilenames = resources.getStringArray(resIdFiles);
								String[] expandedTitles = resources.getStringArray(resIdTitles);
								String[] expandedDescriptions = resources.getStringArray(resIdDescriptions);
								String[] expandedTrackTypes = resources.getStringArray(resIdTrackTypes);
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.ownerClassName = playlist.ownerClassName;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(expandedFilenames, 
																   expandedTitles, 
																   expandedDescriptions, 
																   expandedTrackTypes).build();
							}
						}
					}
					
					// A cancel arriving through onStartCommand during build() marks the expander
					// cancelled, and that takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// The expanded playlist replaces the current one before the broadcast, and a
					// requested save runs only after listeners have been told.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
													 expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) savePlaylistFile(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist(); 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none loaded the save reports
				// ERROR_SAVING.
				savePlaylistFile(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy on
		// the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylistFile(final Playlist playlist, final String filename) {
		// A save that returns broadcasts PLAYLIST_SAVED; an IOException leaves saved false and
		// leads to ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing this in the loader field lets a cancel reach the save, while onDestroy skips
			// it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			boolean saved = false;
			try {
				loader.save(Audio550471_PlaylistManager.this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
			if (!saved) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Returns the playlist or null and leaves the reason in status: STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylistFile(final String filename,
									  final long millisecond) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// The clock is read before loading, so the age is measured from when the request
			// started.
			long now = System.currentTimeMillis();
			loader.load(Audio550471_PlaylistManager.this, filename);
			// The playlist loaded successfully.
			if (!(loader.isCancelled() || loader.hasFailed())) {
				long elapsed = now - loader.timestamp;
				// Example: with a limit of 86400000 and a file timestamp 90000000 ms before now,
				// elapsed exceeds the limit and the result is STALE; a timestamp later than now,
				// giving negative elapsed, is stale too.
				if (millisecond > 0 && (elapsed < 0 || elapsed > millisecond)) { 
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService learns of the playlist here, before onHandleIntent publishes and
				// broadcasts it.
				final Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch(FileNotFoundException nfe) {
			// This catch must precede the IOException one, since IOException is its superclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	/**
	 * Keeps the in-memory status, used for broadcast extras, in step with the persisted copy that
	 * readStatus reads.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	/**
	 * Error broadcasts always carry the current status name; the filename and playlist id are
	 * added only when not null.
	 */
	private void broadcastError(final String filename, 
								final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio550471_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio550471_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) broadcastIntent.putExtra(Audio550471_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(Audio550471_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio550471_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio550471_PlaylistManager.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs == null) return;
		Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, value.name());
		// commit() writes synchronously, so the status is stored before the worker thread moves
		// on.
		editor.commit();
	}
}
