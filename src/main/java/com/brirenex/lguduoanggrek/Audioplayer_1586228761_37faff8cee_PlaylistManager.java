package com.brirenex.lguduoanggrek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous task manager for loading & saving playlists.
 */
public class Audioplayer_1586228761_37faff8cee_PlaylistManager extends IntentService
{
	// Action for loading a playlist.
	static final String ACTION_LOAD = "com.brirenex.lguduoanggrek.Audioplayer_1586228761_37faff8cee.PlaylistManager.action.LOAD";

	// Action for expanding a playlist with tracks from resource arrays.
	private static final String ACTION_EXPAND = "com.brirenex.lguduoanggrek.Audioplayer_1586228761_37faff8cee.PlaylistManager.action.EXPAND";

	// Action for saving a playlist.
	private static final String ACTION_SAVE = "com.brirenex.lguduoanggrek.Audioplayer_1586228761_37faff8cee.PlaylistManager.action.SAVE";

	// Action for canceling the playlist loader and builder tasks.
	public static final String ACTION_CANCEL = "com.brirenex.lguduoanggrek.Audioplayer_1586228761_37faff8cee.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions are this prefix plus "broadcast.NAME", e.g.
	 * "...PlaylistManager.broadcast.PLAYLIST_LOADED". Receivers must match these strings exactly.
	 * The extras use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.brirenex.lguduoanggrek.Audioplayer_1586228761_37faff8cee.PlaylistManager" + '.';
	}

	// Broadcast action for notifying that a playlist has been loaded.
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	// Broadcast action for notifying that a playlist could not be loaded.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast action for notifying that a playlist has been expanded.
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Broadcast action for notifying that a playlist has been saved.
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// Broadcast action for notifying that an error has occurred.
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Extra for a playlist's filename.
	public static final String EXTRA_FILENAME = "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME";

	// Extra for a loaded playlist's ID.
	public static final String EXTRA_PLAYLIST_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID";

	// Extra for a playlist loading cycle's status.
	public static final String EXTRA_STATUS = "com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS";

	// Extra for requesting that a playlist be saved immediately after expanding it.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra for the resource ID of a String[] for an expanded playlist's tracks' filenames.
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID";

	// Extra for the resource ID of a String[] for an expanded playlist's tracks' titles.
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID";

	// Extra for the resource ID of a String[] for an expanded playlist's tracks' descriptions.
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Extra for the resource ID of a String[] for an expanded playlist's tracks' types.
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Extra for the maximum acceptable age of a loaded playlist (in milliseconds).
	static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Default maximum acceptable age of a loaded playlist (in milliseconds).
	static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	// Shared preferences file name where the playlist builder status is saved.
	static final String PLAYLIST_BUILDER_STATUS_SHARED_PREFERENCES = "com.brirenex.lguduoanggrek.Audioplayer_1586228761_37faff8cee.PlaylistManager";

	// Shared preferences key of the playlist builder status.
	private static final String STATUS = "STATUS";

	// The currently loaded playlist.
	private static Playlist currentPlaylist;

	// Accessor for the current playlist.
	static Playlist getCurrentPlaylist()
	{
		// Static, so every instance shares it. It is replaced only after a successful load or
		// expand, or through setCurrentPlaylist.
		return currentPlaylist;
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and both touch this field.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Set only by a cancel request, and nothing in this class clears it, so it stays set for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;

	// The playlist builder status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1586228761_37faff8cee_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1586228761_37faff8cee_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent to load a playlist from the specified file.
	 * The playlist's age is not checked.
	 *
	 * @param context  Any non-null Context.
	 * @param filename The name of the file from which to load the Playlist.
	 * @return An Intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586228761_37faff8cee_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 makes loadPlaylist skip the age check, so any saved playlist is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the specified filename.
	 *
	 * @param filename      The base name of the file containing the playlist.
	 * @param maxAgeMillisecs Maximum acceptable age (in milliseconds) of the loaded playlist.  If <=0, age is not checked.
	 * @return A newly loaded playlist, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		// Returns null without changing the status when the loader is cancelled without throwing,
		// so the status then stays LOADING. A failed loader sets ERROR_LOADING.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, so time spent in load() doesn't count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// Nothing to use from a cancelled or failed PlaylistLoader.
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				now = now - playlistLoader.timestamp;
				// Age is now minus the saved timestamp. With the default 86,400,000 ms, a playlist
				// saved two hours ago (7,200,000 ms) is fresh. A timestamp in the future gives a
				// negative age, which counts as stale unless age checks are off.
				if ((maxAgeMillisecs <= 0L) || ((now >= 0L) && (now <= maxAgeMillisecs)))
				{
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before currentPlaylist is replaced and
					// the loaded broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Accesses the playlist builder status in a SharedPreferences file for a
	 * context.
	 *
	 * @param context The context for which to access the status.
	 * @return The persistent status for a playlist builder.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		// Returns UNKNOWN when no status has been stored. Stored values come only from name() in
		// putStatus, so renaming an enum constant makes valueOf throw on older stored data.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PLAYLIST_BUILDER_STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(STATUS))
			{
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns true if the playlist builder status is EXPANDING.
	 *
	 * @param context The context for which to access the status.
	 * @return True if the status is EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist builder status is LOADING or EXPANDING.
	 *
	 * @param context The context for which to access the status.
	 * @return True if the status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts too, because an expand can end in a save.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces the playlist without any broadcast or status change.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must exist before any broadcast. onHandleIntent only runs after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish. The builder is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		// Don't cancel saving playlists...
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Saves a playlist to a file.  On success, broadcasts that the playlist
	 * was saved; otherwise broadcasts an error.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to which to save the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null filename is passed to broadcastError, which then omits the filename extra.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, so a cancel request can mark this loader as cancelled
			// during a save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Stores the playlist builder status in a SharedPreferences file.
	 *
	 * @param status The new status.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// Both copies are updated. The preference lets other components read the status through
		// getStatus.
		this.status = status;
		putStatus(STATUS, status);
	}

	/**
	 * Broadcasts that a playlist has been saved.
	 *
	 * @param filename The file to which the playlist was saved.
	 */
	private void broadcastSaved(final String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Local broadcast, so only receivers in this process get it.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Writes a status value to a shared preference.
	 *
	 * @param key      The key of the preference into which to write the value.
	 * @param newValue The new value of the shared preference.
	 */
	private void putStatus(final String key, final PlaylistStatus newValue)
	{
		final SharedPreferences settings = getSharedPreferences(PLAYLIST_BUILDER_STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, newValue.name());
				// commit() writes synchronously, so a getStatus call right after setStatus sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status.
	 *
	 * @param filename  The file from which the playlist was to be loaded (if any).
	 * @param playlistId The ID of the playlist being expanded (if any).
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// Reports this.status, so callers set the error status first.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the worker thread, one intent at a time, in the order received.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				final long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, millisecs);
					// A cancelled builder from an earlier expand also makes this load count as
					// cancelled.
					if (cancelled ||
						((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistBuilder != null) && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							Audioplayer_1586228761_37faff8cee_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expanding rebuilds the current playlist. Without one it is an error.
				final Playlist oldPlaylist = Audioplayer_1586228761_37faff8cee_PlaylistManager.currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else if (oldPlaylist != null)
				{
					playlistId = oldPlaylist.id;
					// All four array IDs are needed. A missing extra reads as 0, which is not a
					// valid resource ID.
					final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean shouldSaveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false) && ("".equals(filename) == false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The new playlist keeps the old ID and title. Description, artwork,
							// author and category are copied over below.
							playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (playlistBuilder != null)
							{
								final String[] tracksArray = resources.getStringArray(tracksResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								playlistBuilder.description = oldPlaylist.description;
								playlistBuilder.artwork = oldPlaylist.artwork;
								playlistBuilder.ownerClassName = oldPlaylist.ownerClassName;
								playlistBuilder.author = oldPlaylist.author;
								playlistBuilder.category = oldPlaylist.category;
								newPlaylist = playlistBuilder.addTracks(tracksArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Cancellation is checked again after the build, because a cancel may arrive
					// while tracks are added.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the old playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1586228761_37faff8cee_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (shouldSaveAfterExpanding)
						{
							// The save runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				// If there is no current playlist, savePlaylist overrides this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1586228761_37faff8cee_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. Every intent, cancels included, still reaches super.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel any loading or expanding in progress.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				// Stopping the service runs onDestroy, which cancels the loader and builder again
				// unless a save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
