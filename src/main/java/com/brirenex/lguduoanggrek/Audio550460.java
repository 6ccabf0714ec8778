/*
 * Runs the screen that shows one audio playlist, drives a bound audio player service from it, and
 * mirrors the player's state in the play, pause, seek and title controls. onCreate either builds a
 * fixed playlist from resource arrays or asks the playlist manager service to load or expand one;
 * the manager answers by local broadcast, and PlaylistManagerReceiver adopts the result through
 * syncServicePlaylist and setupRecycler. onStart binds the player and cache services and registers
 * three local receivers, and onStop saves the playlist, unbinds and unregisters, so the player
 * fields are only live between those two calls. Player broadcasts update the controls, a
 * background task reconciles cache records with files on disk, and the per-track context menu sets
 * sounds after permission checks, shares a track or fetches track details for a dialog.
 */
package com.brirenex.lguduoanggrek;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio550460 extends AndromoActivity implements
	PlaylistAdapter.OnItemClickListener, View.OnClickListener,
	PlaylistAdapter.ContextMenuListener {
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppHelper, and the share actions pass it
	 * when building the fallback text from the app name.
	 */
	int themeId = -1;
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the current
	 * theme matches "material".
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * The three receivers are null while unregistered; onStart creates and registers each one only
     * when it is null, and onStop unregisters and nulls it, so each is registered at most once per
     * start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Together with pendingItemIndex this carries a pending set-sound request (1 ringtone, 2
     * notification, 3 alarm) across the settings screen, the rationale dialog and the permission
     * result; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track whose sound is being set; read back by
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingItemIndex = -1;

    // Media player preferences
    private PlayerType streamType = PlayerType.STREAM;

    // Media service
    private AudioService audioService;
    /**
     * Set from the return value of bindService in onStart and cleared in onStop or on disconnect;
     * cacheService itself is only set once the connection callback runs.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The activity's own playlist; it can be replaced by the player's copy when both describe the
     * same playlist, so it may be the very object the player is using.
     */
    private Playlist playlist;
    private CacheDownloadHolder pendingTask;
    /**
     * True only between onServiceConnected and onStop or disconnect; bindPending covers the gap
     * after bindService is called but before the connection arrives.
     */
    private boolean serviceBound = false;
    /**
     * Only the latest cache scan is kept; syncCache cancels the previous one before starting
     * another.
     */
    private Audio550460.CacheSyncTask cacheSyncTask;

    // Theme colors
    private int primaryColor = -536870913;
    /**
     * Starts equal to primaryColor; applyToolbarTheme replaces both once the toolbar theme or
     * swatch is known.
     */
    private int accentColor = -536870913;
    private int toolbarSwatch;

    // Metadata task
    TrackInfoLoader metadataTask;
    /**
     * The item whose details the progress dialog is fetching; it is saved in onSaveInstanceState
     * so the fetch can start again after the activity is recreated.
     */
    AudioItem pendingItem;

    // Track Information dialog
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * True while the track info dialog should be visible; saved and restored so the dialog content
     * survives recreation.
     */
    boolean showingTrackInfo;
    volatile String lastHtml;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the description view, saved from the live view and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    // Getting Track Information dialog
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * True when the track resources have to be expanded by the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, track 0 starts as soon as both the playlist and the player are ready; onCreate
     * sets it to false.
     */
    private boolean autoPlayFirst;
    
   	// Playlist display
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
  
    // Track information
    private String statusText; // Status or current track
    /**
     * View references are looked up lazily; titleView and seekBar are nulled in onStop and found
     * again by the setters on next use.
     */
    private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean bindPending = false;
    /**
     * These flags gate which context menu entries are added and which selections act; all start
     * true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

	// Blinker
	private boolean blinkOn = false;
	
	/**
	 * Created while the activity is constructed, so posted work runs on that thread's looper;
	 * metadata callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	// Flags
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * is cleared after its first use.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Remembers a request to show the refresh spinner made before the options menu existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the refresh menu item is kept; true for expandable playlists.
	 */
	private boolean needRefresh;

    // Menu items
    private MenuItem refreshMenuItem;

	// Blinks the current time while the player is paused
	private Blinker blinker = new Blinker(new Runnable() {
		// Each tick flips the current-time view between visible and invisible, so two ticks make
		// one on/off cycle while the player is paused.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	// Our handler for received broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles player broadcasts, and ignores all of them while the player holds a different
		 * playlist, since that playlist's state must not show on this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get intent action
			String action = intent.getAction();

            // skip if not current playlist
            if (!isCurrentPlaylistPlaying())
                return;
			
			if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE");
				intent.getIntExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Player preparing
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// Player stopped
				case Stopped:
					// seekBar may have been nulled by onStop, so it is looked up again before
					// being reset.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// The title is blanked only if it currently shows something other than the "no
					// track" text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				// Paused
				case Paused:
					// Paused starts the blinking time; every other state stops it.
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;

				default:
					break;
				}
				// The list is refreshed after every state change so row icons match the player;
				// recyclerView is set in onCreate before receivers are registered.
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
			} else if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Get current time and set it as position
					int time = intent.getIntExtra("com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);
					// The position uses the same unit as the seek bar maximum, which
					// refreshPlayerUi sets from getDuration.
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.format(time));
				}
			} else if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track"; otherwise, if the player is stopped and the title
				// shows a track, the text is blanked to match the Stopped branch.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
                setTrackTitle(nowPlaying);
			} else if ("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			} else if ("com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action)) {
				// Display error message
				String errorMessage = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// Our handler to receive ringtone status
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered for both ringtone actions in onStart; both outcomes currently leave the
		 * screen unchanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get intent action
			String action = intent.getAction();

			// Ringtone results need no handling here
			if ("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Our handler to receive playlist manager status
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies playlist manager results: a loaded or expanded playlist replaces the activity's
		 * one, a missing saved playlist triggers expansion, and an expansion error hides the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			PlaylistStatus playlistStatus;
			String value;
			String action = intent.getAction();

			if ("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. Example: no service gives false; a
				// service with no playlist gives true; a service holding the same playlist gives
				// true; a different one gives false.
				boolean updatePlayer = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read first so the saved or current shuffle and repeat settings carry
				// over onto the newly loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the playlist
				Playlist managerPlaylist = Audio550460_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The player's current index and state are copied into the new playlist before
					// the list adapter is pointed at it.
					syncServicePlaylist(playlist);

					setupRecycler();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the load branch saves; expansion was requested with saving after
					// expanding.
					savePlaylist();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();

					// Start blinking if paused
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio550460_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupRecycler();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden whether or not the manager had a playlist to hand over.
				hideRefreshAction();
			} else if ("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.broadcast.ERROR".equals(action)) {
				value = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws if the status string is not a PlaylistStatus name.
					playlistStatus = PlaylistStatus.valueOf(value);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

    // Our handler to receive cache service status
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives cache service status; cache changes are left to the cache sync task.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache changes need no handling here
        }
    }

    /** Starts the cache sync task once both the cache service and the playlist are there. */
    private void syncCache() {
        // The scan needs both the bound cache and a playlist; if either is missing, nothing runs
        // until a later call from setupRecycler or the cache connection.
        if (cacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // host must be set before execute because doInBackground reads the activity's fields
            // through it.
            cacheSyncTask.host = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background pass over the playlist that makes stored cache records agree with files on disk
     * and with the player's current item, returning whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio550460 host;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            Playlist playlist = host.playlist;
            if (playlist == null) {
                return changed;
            }

            AudioCacheService cache = host.cacheService;
            if (cache == null) {
                return changed;
            }

            // Set the download state for cached items and remove state from uncached items
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
            boolean playingCurrentPlaylist = false;
            if (host.audioService != null) {
                playingCurrentPlaylist = playlist.isSamePlaylist(host.audioService.getPlaylist());
                // When the player is on another playlist, items are compared with an empty item
                // instead of the player's current one.
                final AudioItem currentItem = playingCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                final int count = playlist.size();
                // Cancellation is checked before each item, so a cancelled scan stops part way and
                // returns what it changed so far.
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) break;
                    final AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        final String uri = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);

                        // Update the stored status
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            // A cached item whose file is gone, or whose file name is empty, loses
                            // its cached flag. Example: cacheEnabled false leaves cacheFileExists
                            // false, so the flag is cleared even if the file exists.
                            if (cacheItem.cached) {
                                boolean cacheFileExists = false;
                                if (cacheEnabled && cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(cache.getItemPath(cacheItem.fileName));
                                    if (cacheFile.exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                                if (!cacheFileExists) {
                                    cache.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = false;
                                if (cacheEnabled && cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(cache.getItemPath(cacheItem.fileName));
                                    if (cacheFile.exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                                if (cacheFileExists) {
                                    cache.setItemFlag(uri, true);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only with auto-download on, and never
                            // for items that are not downloadable or are live streams.
                            if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (!item.isDownloadable() || item.type.isLiveStream()) {
                                    // No need to cache
                                } else {
                                    cache.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playingCurrentPlaylist || !isCurrentItem) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // This runs whether or not the item had a cache record, so the player's
                        // current item always gets a PLAYING, STREAMING or PAUSED state while the
                        // player is in that state.
                        if (playingCurrentPlaylist && isCurrentItem) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (host.audioService.isPaused()) {
                                cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                final int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) break;
                    final AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        final String uri = item.uri;

                        // Update the stored status
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.cached) {
                                boolean cacheFileExists = false;
                                if (cacheEnabled && cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(cache.getItemPath(cacheItem.fileName));
                                    if (cacheFile.exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                                if (!cacheFileExists) {
                                    cache.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = false;
                                if (cacheEnabled && cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(cache.getItemPath(cacheItem.fileName));
                                    if (cacheFile.exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                                if (cacheFileExists) {
                                    cache.setItemFlag(uri, true);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            Boolean changed = (Boolean) result;
            // A scan cancelled by syncCache or onStop does not touch the list.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = host.recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The connection stores the service, redraws the controls, makes the player and the
        // activity agree on one playlist, then handles any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; later lines check audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // If we are paused, start blinking
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Compare the player's playlist with the current playlist and fix the player if needed
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A player with no playlist or an empty one is given the activity's playlist,
                // starting from position 0 with auto-resume off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // New playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // Same playlist: use the player's copy
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    	playlistAdapter.setPlaylist(audioPlaylist);
                }

                // Auto-play runs here when the playlist was ready before the service connected;
                // when the service came first, setupRecycler does it instead. Both paths clear the
                // flags so the track starts once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switches the cache service to the shared cache file, then merges entries from this
            // activity's own cache file and deletes it, before scanning the playlist.
            cacheService.switchCache("audio_cache.dat");

            cacheService.mergeAndDelete("Audio550460_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            // A pending cache task cannot outlive the connection.
            pendingTask = null;
        }
    };

    // Private helper routines

	private String buildNowPlayingText(AudioItem item) {
		// Builds share text as title plus artist, album and year in brackets, then the shareable
		// URI. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
		// without a title the URI alone is used. The result is wrapped in the "listening to"
		// format string.
		String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Get the track information
                String trackInfo = "";
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                // Build the complete title
                String fullTitle = trackTitle;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = " (";
                    if (hasArtist) {
                        trackInfo += trackArtist;
                        if (hasAlbum) {
                            trackInfo += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackInfo += trackAlbum;
                        if (hasYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackInfo += trackYear;
                    }
                    trackInfo += ")";
                    fullTitle = trackTitle + trackInfo;
                }

                // Add the link
                if (item.hasShareableUri())
                    fullTitle += (fullTitle.length() > 0 ? " " : "") + item.uri;
                nowPlayingText = fullTitle;
            } else {
                // If there is no title, use the URI or filename instead
                String trackStreamUri = item.uri;
                if (trackStreamUri != null && trackStreamUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

    /**
     * Stores the request first, because the dialog and permission callbacks read it back. With
     * storage permission already granted the ringtone service starts at once; otherwise a
     * rationale dialog or a direct permission request follows, and onRequestPermissionsResult
     * finishes the job with request code 1, 2 or 3.
     */
    private void setSoundWithPermission(int type, int value) {
        permissionRequestCode = type;
        pendingItemIndex = value;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. If we need to, explain to the user why we need the
            // permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Positive
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio550460.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            // Negative or other
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request so a later
                                // result cannot act on it.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Type 1, 2 or 3 maps to the RingtoneManager type passed on; any other value does
            // nothing.
            switch (type) {
                case 1:
                    startRingtoneService(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(value, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after running so a late permission result does not repeat the request.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * ageMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long ageMillis) {
		// Load the saved playlist
		Intent intentMsg = new Intent("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.action.LOAD", null, this, Audio550460_PlaylistManager.class);
		intentMsg.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550460_playlist.json");
        intentMsg.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intentMsg);
	}

	/**
	 * Called when a metadata fetch finishes; it clears the fetch state at once and posts the
	 * dialog work to the handler, which closes the progress dialog and opens the track info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult result) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String titleStr = item.title;
					String shoutcastStr = "";

					// With stream details, the song title is appended under the track title after
					// a blank line, and an online or offline line is followed by listener counts
					// and bitrate, one per line.
					if (result != null && result != AudioResult.empty()) {
						// Add the stream details
						String lineSep = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							titleStr = item.title + lineSep + lineSep + result.getSongTitle();
						} else {
							titleStr = item.title;
						}

						shoutcastStr = "";

						int status = result.status;
						// A status of 0 is shown as offline and any other value as online.
						if (status != 0)
							shoutcastStr = getString(R.string.metadata_status_online);
						else
							shoutcastStr = getString(R.string.metadata_status_offline);
						shoutcastStr += lineSep + 
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep + 
							getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep + 
							getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						titleStr = item.title;
					}

					// Display the dialog
					trackInfoTitle = titleStr;
					// Artist, album and year are left empty, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastStr;
					trackInfoDescription = item.description;
					// A fresh dialog always starts at the top of the description.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isHtmlChanged(item.uri);
				}
			});
		}
	}

	// Update the player's playlist and current track from a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the player already holds a playlist that differs from ours, the player is left
		// alone if it is a different playlist; for the same playlist the new one takes over the
		// current index. The player's state is then copied across and the new playlist handed to
		// the player.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.sync();
				// Callers assign playlist before calling, so this compares the player's playlist
				// with the new one.
				if (!audioPlaylist.isEqual(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						// Returning here skips setPlaylist, so the player keeps playing its other
						// playlist.
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					// The player's own index is kept only if it still points at the item being
					// played; otherwise the item is looked up in the new playlist, first as an
					// item and then by URI. Example: index 3 holding a different item than the
					// player's current one triggers the lookup.
					if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							currentIndex = newPlaylist.indexOf(currentServiceItem);
							if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
						} else {
							currentIndex = -1;
						}
					}
					// An index that is not valid, such as -1 when the item is gone, leaves the new
					// playlist's current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
				}

				// Copy the player state
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the player had no playlist, so the new playlist is always handed
			// over in that case.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

    /**
     * Applies the mode to both the activity's playlist and the player's; the player's copy is
     * shuffled only when its order does not already match the activity's, for example when both
     * share the order just produced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
        	playlist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
        	audioPlaylist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) audioPlaylist.shuffle();
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE; getShuffleMode reads this back first, so the saved
                // value wins over a playlist's own mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getShuffleMode sees the new value.
                editor.commit();
            }
        }

        // Show toast message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * SHUFFLE only re-tints the current drawable with the primary color; SEQUENTIAL and any other
	 * mode reset the drawable and use the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the player and to the activity's playlist, updates the icon, saves it
     * under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the
	 * primary color, and OFF and any other mode with the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The later color filter replaces the earlier one, so primaryColor is the tint
                    // shown.
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * The same listener serves both buttons and tells them apart by the button code it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only when html is non-null and differs from lastHtml; with lastHtml null, any non-null
	 * string counts as changed.
	 */
	private boolean isHtmlChanged(String html) {
		boolean changed = false;

		if (html != null) {
			if (!html.equals(lastHtml)) {
				changed = true;
			}
		}

		return changed;
	}

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package with request code 50; onActivityResult checks the outcome and continues into
     * setSoundWithPermission.
     */
    private void requestWriteSettings(int type, int value) {
        permissionRequestCode = type;
        pendingItemIndex = value;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Positive
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirenex.lguduoanggrek"));
                        startActivityForResult(intent, 50);
                        break;
                    // Negative or other
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }
	
	/**
	 * A single toast is reused so a new message replaces the shown one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	

	/**
	 * With swatch -1 the primary color comes from the toolbar theme's text color, and is left as
	 * it was if that theme attribute is missing; otherwise the swatch is used. The accent is
	 * derived from the primary through the toolbar theme, or equals it when the theme is missing,
	 * and both colors tint the player controls.
	 */
	private void applyToolbarTheme(int swatch) {		
		if (swatch == -1) {
			int fallbackThemeId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (fallbackThemeId != 0) {
				primaryColor = ThemeUtils
						.getTextColor(ThemeUtils.getThemedContext(this, fallbackThemeId));
			}
		} else {
			primaryColor = swatch;
		}
		accentColor = primaryColor;
		int fallbackThemeId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (fallbackThemeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, fallbackThemeId), primaryColor);
		}

		ImageView imageView = null;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView!= null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView!= null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and a phone available for ringtones. Each failure shows its own toast; on success
	 * the item, the playlist folder and the sound type go to the ringtone service.
	 */
	private void startRingtoneService(int position, int destination) {
		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem playlistFile = null;
				if (playlist.isValidIndex(position)) {
					playlistFile = playlist.getItem(position);
				}
				if (playlistFile != null) {
					if (playlistFile.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(destination)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && destination == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intentMsg = new Intent(this, SetRingtoneService.class);
						intentMsg.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", playlistFile);
						intentMsg.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intentMsg.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", destination);
						startService(intentMsg);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(destination)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up only when not already cached; missing views are skipped.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Marks the position as current and plays it through the service, binding first if needed. The
	 * item comes from the adapter, so the position is an adapter position; without a bound service
	 * only the current index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				// Start the audio player service
                audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

			    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing the cached title view makes the next setTrackTitle look it up again.
                titleView = null; // set title text
                if (!serviceBound) {
                	bindPending = true;
                    // bindPending stops onStart from binding a second time before this connection
                    // arrives.
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                	refreshPlayerUi();
                }
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
	}
    
	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value; the callers here pass only the three supported types.
	 */
	private String soundTypeName(int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, because saved state and later title
        // checks read it.
        statusText = title;
        if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Publishes an empty playlist shell carrying the name, modes and owner class as the manager's
	 * current playlist, then starts the expand action with the resource array ids. The manager
	 * saves after expanding and answers with PLAYLIST_EXPANDED; the refresh spinner shows until
	 * then.
	 */
	private void expandPlaylist() {
		// Refresh playlist
        Intent expandPlaylistIntent = new Intent("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550460_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio550460/playlist_4";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = playlistBuilder.build();
        Audio550460_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        expandPlaylistIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550460_track_files);
        expandPlaylistIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550460_track_titles);
        expandPlaylistIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550460_track_descriptions);
        expandPlaylistIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550460_track_types);
        expandPlaylistIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550460_playlist.json");
        expandPlaylistIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
		showRefreshAction();
	}

	private void setupRecycler() {
		// Without a RecyclerView nothing is set up, so no scroll restore, cache sync or auto-play
		// happens.
		if (recyclerView == null) return;

		PlaylistAdapter playlistAdapter;
		// The adapter is created once; later calls only swap in the new playlist so the existing
		// list view is reused.
		if (recyclerView.getAdapter() == null) {
			playlistAdapter = new PlaylistAdapter(
			        this, this, this, playlist, R.layout.audio_list_row_audio550460 );
			recyclerView.setAdapter(playlistAdapter);
		} else {
			playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
		}
		restoreListPosition();
		syncCache();
		
		// Start playback if needed
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the player is stopped, or is paused on another playlist;
			// && binds tighter than ||. Example: autoPlayIndex 2 while the player is playing
			// clears the index without playing.
			if (autoPlayIndex >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

    private SharedPreferences getPrefs() {
        // Shared named preferences hold the shuffle and repeat modes; the list position uses the
        // activity-private preferences instead.
        return getSharedPreferences("com.brirenex.lguduoanggrek.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode wins; since the saved read defaults to OFF, the playlist and service
        // fallbacks are used only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
            	repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
            	repeatMode = audioService.getRepeatMode();
            } else {
            	repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, defaulting to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
            	shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
            	shuffleMode = audioService.getShuffleMode();
            } else {
            	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored text is not a ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top of the list when no position was saved.
            int firstPosition = prefs.getInt("listIndex", 0);
            // Restore the position in the list
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstPosition);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, and it is stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) firstPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                    	// The player state and current index are saved next to the scroll
                    	// position.
                    	editor.putString("playerState", playlist.playerState.name());
                    	editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }
	
	// Is the player playing the current playlist?
	private boolean isCurrentPlaylistPlaying() {
		// True only when the player is bound and holds the same playlist as this screen; most
		// controls and broadcasts are gated on it.
		boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}
	
	// Can we write to settings?
	private boolean canWriteSettings() {
		// Before API 23 (Marshmallow) no write-settings grant exists, so the check passes.
		boolean result;
        // Check if we have write settings permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
        	result = true;
        }
        
        return result;
	}

    // Does this device have "phone" functionality?
    private boolean hasPhoneService() {
        // A device whose phone type is NONE cannot take a ringtone; the context menu hides that
        // entry.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    // Is external storage mounted?
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage fails the check.
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

	private void showRefreshAction() {
		// If the menu is not built yet, progressRunning records the request and
		// onCreateOptionsMenu shows the spinner later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	private void hideRefreshAction() {
		// progressRunning is cleared either way, so a hidden spinner is not replayed.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	// Update the player UI - after service connected or changing tracks
	private void refreshPlayerUi() {
		// The seek bar is looked up afresh on every call. With the player on this playlist the bar
		// is enabled, sized to the duration, set to the current position and kept moving while
		// playing; otherwise every control is reset to the "no track" state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Set the maximum value of the seekbar to the audio duration
					seekBar.setMax(audioService.getDuration());

					// Set title text
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					String timeText = "";
					// -1 means the position is unknown and is shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);

						// Get current time as string, and set it to the "current
						// time" TextView
						timeText = TimeFormatter.format(currentPosition);
					} else {
						// Set progress and current time text
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					// Set total time
					int totalSeconds = audioService.getDuration();
					timeText = "0:00";
					if (totalSeconds != -1) {
						timeText = TimeFormatter.format(totalSeconds);
					}
					setTotalTimeText(timeText);

					// Keep updating the progress while playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					// Set progress to zero
					seekBar.setProgress(0);
				}

				// Define listener which updates the current time text as user
				// drags the seekBar slider
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so the programmatic setProgress calls from
						// broadcasts and the updater do not feed back into the player.
						if (fromUser && audioService != null) {
							// Dragging while another playlist plays moves the thumb and the time
							// text without seeking.
							if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);

							// Get current time
							String timeText = TimeFormatter.format(progress);

							// Set current time as text of "current time"
							// TextView
							setCurrentTimeText(timeText);
						}
					}

					@Override
					public void onStartTrackingTouch(
							SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(
							SeekBar seekBar) {
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Set progress to zero
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
 				setTrackTitle(getString(R.string.no_track));

 				stopBlink();

 				// Notify refresh
 				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
 				if (playlistAdapter != null)
 					playlistAdapter.notifyDataSetChanged();
			}
		}
	}

	// Update the play and pause buttons
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the player holds this playlist; play shows otherwise.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

    // Save the playlist to disk (if expandable)
    private void savePlaylist() {
        // Save playlist
        Intent intentMsg = new Intent("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.action.SAVE", null, this, Audio550460_PlaylistManager.class);
        // The manager saves whatever playlist is published as current, so the activity's playlist
        // is published before the save starts.
        intentMsg.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550460_playlist.json");
        Audio550460_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intentMsg);
    }

	// Stop the time blinking
	private void stopBlink() {
		// With no current-time view the blinker is left running.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Updates the seek bar while playing
	private Runnable progressUpdater = new Runnable() {
		// Stops rescheduling once the player is no longer playing or the seek bar was nulled by
		// onStop.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// If playing, get the new position and update the progress
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						
				        // Get current time as string, and set it to the "current time" TextView
				        String timeText = TimeFormatter.format(currentPosition);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(currentPosition);
						// An unknown position shows 0:00.
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) // if the audio is playing
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


    // AndromoActivity methods

	@Override
	protected boolean getHandleCustomWindowColor() {
		// The base activity is told not to apply its own window colors.
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// The activity type reported for analytics.
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio550460_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
		
	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only when the shared theme checker matches
		// "material".
		return themeChecker.check(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		// Loads the audio_main layout, which holds the list, the controls stub and the ad area.
		setContentView(R.layout.audio_main);
	}

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarSwatch) {
        // A swatch of -1 leaves the controls background untouched.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarSwatch);
        }
        // Passes the toolbarSwatch parameter, which shadows the field of the same name.
        applyToolbarTheme(toolbarSwatch);
    }
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen; if the grant now exists the stored
        // sound request continues, otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings() == true) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
	}

    // Our playlist listener. Receives an index into our playlist.
    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) return;

        // start playing the selected track
        playTrack(index);

        String action = getEventName();
        String label = getActivityTitleForAnalytics();
    }

	// ContextMenuListener. Build a context menu using the adapter.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The menu group encodes the action and the item id encodes the playlist position;
		// onContextItemSelected decodes both. Nothing is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, matching the check in startRingtoneService.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);	
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);	
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}



	@Override
	public boolean onContextItemSelected(
			MenuItem menuItem) {
		// Handles context actions by group: 1 to 3 set sounds, 4 shares, 6 shows track info, and
		// 11 to 19 cover downloads, play, pause, stop and cache entries. The item id is the
		// playlist position.
		boolean result = false;
		AudioItem item = null;
		
		
		int i = menuItem.getItemId();
        if (i != -1 && result == false) {
			// Set intent and start activity
			Intent intent = null;

			int group = menuItem.getGroupId();
			switch (group) {
			case 1:
				// Setting a sound first needs the write-settings grant, then storage permission
				// through setSoundWithPermission, then the ringtone service.
				if (ringtoneAllowed) {
					if (canWriteSettings() == true) {
						setSoundWithPermission(1, i);
					} else {
						requestWriteSettings(1, i);
					}
				}

				result = true;
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings() == true) {
						setSoundWithPermission(2, i);
					} else {
						requestWriteSettings(2, i);
					}
				}
				result = true;
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings() == true) {
						setSoundWithPermission(3, i);
					} else {
						requestWriteSettings(3, i);
					}
				}
				result = true;
				break;

			// Share this item
			case 4:
				if (shareAllowed) {
					// Share this resource
					Intent sendIntent = null;
					String text = null;
					item = null;
					if (playlist != null) {
						item = playlist.getItem(i);
						if (item != null) {
                            // The share text comes from the same formatter used by the options
                            // menu share action.
                            text = buildNowPlayingText(item);

                            if (text.length() == 0)
								text = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
				            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)  {
						startActivity(sendIntent);
					}
				}
				result = true;
				break;

			// Track info: pendingItem is stored before showDialog, because onPrepareDialog starts
			// the fetch for whatever pendingItem holds.
			case 6:
				if (playlist != null) {
					// Show the dialog for this track
					AudioItem miscItem = playlist.getItem(i);
					if (miscItem != null) {
						pendingItem = miscItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				result = true;
				break;
			// Download then play: the play intent, with track, playlist id and manager prefix, is
			// wrapped in a PendingIntent that the cache service fires after the download; a second
			// PendingIntent lets it reload the saved playlist.
			case 11:
				// Download and play item
				if (playlist != null) {
					AudioItem streamItem = playlist.getItem(i);
					if (streamItem != null && streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents distinct, since Android
                        // hands back an existing PendingIntent when the request code and intent
                        // match.
                        int requestCode = IdGenerator.nextId();

                        Playlist currentPlaylist = playlist;
                        String streamTitle = streamItem.title;

                        // Play the track
                        Intent playIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX", Audio550460_PlaylistManager.getActionPrefix());
                        if (streamTitle != null && !streamTitle.isEmpty()) playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", streamTitle);

                        // Add input and output intents for playlist
                        Intent loadIntent = Audio550460_PlaylistManager.buildLoadIntent(this, "Audio550460_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Pass the intent so it can be triggered when the download is complete or an error occurs
                        PendingIntent actionPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (actionPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with the same data in extras.
                            if (cacheService != null) {
                                cacheService.download(streamItem.uri, false, true, actionPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", streamItem.uri);
                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT", actionPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();						
						}
					}
				}
				result = true;
				break;
			case 12:
                // Download item
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(i);
                    // Live streams and non-downloadable items are skipped.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(downloadItem.uri);
                        } else {
                            intent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", false);
							startService(intent);
                        }
                    }
                }
                result = true;
				break;
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem cancelItem = playlist.getItem(i);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				result = true;
				break;
			case 14:
				// Play track
			case 15:
				// Play track
				playTrack(i);
				String action = getEventName();
				String label = getActivityTitleForAnalytics();

				result = true;
				break;

			case 16:
				// Pause track
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the track the player is on, and only when it
					// holds this playlist.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				result = true;
				break;
			case 17:
				// Stop track
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				result = true;
				break;
			case 18:
				// Clear cache
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					// For the current track the player also seeks to 0; for other tracks the list
					// redraws only when the cache service was available.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemValue(playlist.getUri(i), 0);
						}
                        updateList = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemValue(playlist.getUri(i), 0);
                            updateList = true;
						}
					}
					if (updateList) {
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					    if (playlistAdapter != null)
					    	playlistAdapter.notifyDataSetChanged();
					}
				}
				result = true;
				break;
			case 19:
				// Remove from cache
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(i);
                    if (cacheItem != null) {
                        if (cacheService != null) {
                            // Uses the bound cache service when present, otherwise starts the
                            // service with a DELETE action.
                            cacheService.deleteCache(cacheItem.uri);
                        } else {
                            intent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                result = true;
				break;
			default:
				break;
			}
		}

        // Unhandled groups go to the base class.
        if (!result) return super.onContextItemSelected(menuItem);

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: controls are inflated and wired, the list is set up, saved state is
		// restored, the auto-play index is read, and only then is the playlist loaded, expanded or
		// built.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio550460_activity_title);

		// Inflate the music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing it is hidden.
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Set the button listeners
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the playlist display
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppHelper.getThemeId(this);
		}

		// Restore the track info dialog state
		boolean restoringDialog;
		if (savedInstanceState != null) {
			// A pending track-info item means the progress dialog was showing, which also counts
			// as restoring a dialog.
			restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringDialog;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is shown at once rather than waiting for the player.
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringDialog = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Load or build the playlist
		if (!Audio550460_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio550460_track_types, R.array.Audio550460_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours; a dialog being restored passes 0 instead.
				loadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
			} else {
				// A playlist that needs no expansion is built straight from the resource arrays
				// and shown at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio550460/playlist_4";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio550460_track_files,
						R.array.Audio550460_track_titles, R.array.Audio550460_track_descriptions,
						R.array.Audio550460_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				setupRecycler();
			}
		} else {
			if (savedInstanceState == null) {
				// Sets both flags to the same value, and only on a fresh start, since saved state
				// already restored them.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio550460_track_types, R.array.Audio550460_track_files);
			}
			// Shows the spinner again while the manager is still expanding.
			if (Audio550460_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Colors start from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	
	// Create the Options Menu from the XML resource
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing in the menu the share item is pinned as an action with its icon; otherwise
		// it is removed.
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Expandable playlists keep the refresh item and replay any spinner request recorded by
		// showRefreshAction.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;			
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
	
    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner once the base class runs its delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch so its callback does not reach this activity after it
        // is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

	// Process menu options
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false, such as the shuffle choices, also go on to the base
        // class.
        boolean result = false;
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            // Goto current track
            case R.id.goto_current_track: {
                // This entry always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            // Share the current track
            case R.id.share:
                // Get current track title from stream
                String shareText = "";
                // A prepared player supplies the now-playing text and its item's shareable URI;
                // otherwise the playlist's current item is used, and the app name when both give
                // nothing.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += item1.uri;
                    }
                } else {
                    // Get current track title from playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;

            // Shuffle mode - normal
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Shuffle mode - shuffle
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat mode - off
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            // Repeat mode - one track
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Repeat mode - all
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                saveListPosition();
                expandPlaylist();
                String action = getEventName();
                String label = getActivityTitleForAnalytics();
                result = true;
                break;

            default:
                break;

        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position and player state whenever the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	/*
     * Callback that is invoked when the dialog is about to be presented to the user.
     */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each section is filled from the saved fields and hidden with its
		// heading and line when empty. For the progress dialog, the metadata fetch for pendingItem
		// starts here, so it starts again each time the dialog is shown, including after
		// recreation.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			// trackInfoView is set in onCreateDialog, which the framework runs before the first
			// prepare.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View view;

				// Set title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String titleStr = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(titleStr);
				}

				// Set artist, album, year
				view = trackInfoView.findViewById(R.id.artist_heading);
				View viewLine = trackInfoView.findViewById(R.id.artist_line);
				TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
					if (tvArtist != null) {
						tvArtist.setText(trackInfoArtist);
						tvArtist.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (viewLine != null) viewLine.setVisibility(View.GONE);
					if (tvArtist != null) {
						tvArtist.setVisibility(View.GONE);
					}
				}


				view = trackInfoView.findViewById(R.id.album_heading);
				viewLine = trackInfoView.findViewById(R.id.album_line);
				TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
					if (tvAlbum != null) {
						tvAlbum.setText(trackInfoAlbum);
						tvAlbum.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (viewLine != null) viewLine.setVisibility(View.GONE);
					if (tvAlbum != null) {
						tvAlbum.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				viewLine = trackInfoView.findViewById(R.id.year_line);
				TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
					if (tvYear != null) {
						tvYear.setText(trackInfoYear);
						tvYear.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (viewLine != null) viewLine.setVisibility(View.GONE);
					if (tvYear != null) {
						tvYear.setVisibility(View.GONE);
					}
				}

				// Set shoutcast
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
					if (tvShoutcast != null) {
						tvShoutcast.setText(trackInfoShoutcast);
						tvShoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (viewLine != null) viewLine.setVisibility(View.GONE);
					if (tvShoutcast != null) {
						tvShoutcast.setVisibility(View.GONE);
					}
				}

				// Set description
				view = trackInfoView.findViewById(R.id.description_heading);
				viewLine = trackInfoView.findViewById(R.id.description_line);
				TextView tvDesc = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
					if (tvDesc != null) {
						tvDesc.setText(trackInfoDescription);
						tvDesc.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (viewLine != null) viewLine.setVisibility(View.GONE);
					if (tvDesc != null) {
						tvDesc.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG:
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried for stream details only when isHtmlChanged reports a
				// change; otherwise the dialog shows without them.
				if (item.type.isLiveStream()) {
					// Only fetch the stream metadata again if it may have changed
					boolean changed = isHtmlChanged(item.uri);
					if (changed) {
						pendingItem = item;
						AudioLoader streamMetadataTask = new AudioLoader(new Audio550460_TrackDownloadListener(this, item));
						metadataTask = streamMetadataTask;
						streamMetadataTask.execute(new String[] { item.uri });
					} else {
						// Show the track info without stream details
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener fileListener = new Audio550460_TrackInfoCallback(this, item);
					// Asset tracks are read through a file descriptor; other tracks are read from
					// their URI.
					if (item.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileListener);
						metadataTask = assetMetadataTask;
						try {
							String name = item.uri;
							// Asset tracks live under playlist.folder when one is set.
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path)) {
								name = path + "/" + name;
							}
							// openFd throws IOException when the asset cannot be opened, for
							// example when it is missing.
							assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								// On failure the fetch state is cleared and a runnable still shows
								// the track.
								handler.post(new Audio550460_ShowTrackRunnable(this, item));
							}
						}
					} else {
						StreamMetadataTask urlMetadataTask = new StreamMetadataTask(fileListener);
						metadataTask = urlMetadataTask;
						urlMetadataTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Nothing to get information for
				if (handler != null) {
					// No pending item, for example after a restore without one: close the progress
					// dialog once it is up and say that no track info could be got.
					handler.post(new Audio550460_TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	// Prepares the menu. Called each time the menu key is pressed
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio items that match the current shuffle and repeat modes each time the
		// menu is prepared.
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		subMenu = null;
		if (item != null) subMenu = item.getSubMenu();
		if (subMenu != null) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Any mode other than SEQUENTIAL checks the shuffle-on item.
			int shuffleGroupItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			item = subMenu.findItem(shuffleGroupItem);
			if (item != null) item.setChecked(true);
		}

		item = menu.findItem(R.id.repeat_mode);
		subMenu = null;
		if (item != null) subMenu = item.getSubMenu();
		if (subMenu != null) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			int repeatGroupItem = 0;
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatGroupItem = R.id.repeat_mode_all;
				break;

			case ONE_TRACK:
				repeatGroupItem = R.id.repeat_mode_single;
				break;

			default:
				repeatGroupItem = R.id.repeat_mode_off;
				break;
			}
			item = subMenu.findItem(repeatGroupItem);
			if (item != null) item.setChecked(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the set-sound types; a cancelled request gives empty results
        // and nothing starts. Every path clears the pending request afterwards.
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's last status decides: EXPANDED expands again,
		// SAVED reloads anything up to 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();
			
			// Handle saved/loaded states
			PlaylistStatus status = Audio550460_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
        super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is handing over an instance for a configuration change.
		retainingInstance = true;
		Object custom = super.onRetainCustomNonConfigurationInstance();
		return custom;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate; the scroll offset is taken from the
		// live dialog view.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Track info dialog
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    // Called when the activity is starting to start the playing service
    @Override
    public void onStart() {
        // Reads the player type, binds the player service unless already bound or binding, binds
        // the cache service, registers the three receivers, then redraws the controls.
        super.onStart();

        // Get stream type from settings
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to Media Service or start if not already running
        if (!serviceBound && !bindPending) {
            // The START action binds with auto-create, so the service is created if it is not
            // running.
            bindPending = true;
            Intent startServiceIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the download state of the playlist's items.
        if (!cacheBound) {
            // bindService returns false when binding fails; cacheBound then stays false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio player broadcast receiver
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Register the ringtone service broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register the playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550460.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Update the player controls
        refreshPlayerUi();
    }

    // Called when the activity is closing
	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache scan, unbinds both services, unregisters the receivers and drops view
		// references.
		super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio550460_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unbind from Media Player service
		if (serviceBound || bindPending) {
			// Detach our existing connection.
			unbindService(serviceConnection);
			serviceBound = false;

            bindPending = false;
        }

        // Unregister the audio player broadcast receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone service broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager broadcast receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references
        titleView = null;

		// The seek bar reference is dropped here, which stops progressUpdater from rescheduling.
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onClick(View v) {
		// Dispatches clicks from the player controls, shuffle and repeat indicators.
		if (v != null)
        switch (v.getId()) {
            // User clicked a play button
            case R.id.play:
                if (audioService != null) {
                    // Start the audio player service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Plays the playlist's current track, or index 0 when there is no playlist.
                    int itemIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    String action = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
                break;

            // User clicked a pause button
            case R.id.pause:
                if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            // User clicked the stop button
            case R.id.stop:
                if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // Previous track
            case R.id.prev:
                // With the player on this playlist the service moves to the previous track;
                // otherwise only the highlighted current track moves in the list.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Next track
            case R.id.next:
                // Same split for next, advancing the local playlist as a manual step.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggle shuffle mode
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between sequential and shuffle with a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Toggle repeat modes
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

	@Override
	protected Dialog onCreateDialog(int id) {
        // The framework creates each dialog once and reuses it until removeDialog; the info dialog
        // inflates the view kept in trackInfoView, and both its OK button and cancelling clear
        // showingTrackInfo.
        Dialog dialog = null;
        switch(id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        	dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog2, int id2) {
        			showingTrackInfo = false;
        		}
        	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
        		public void onCancel(DialogInterface dialog2) {
        			showingTrackInfo = false;
        		}
        	}).create();
        	break;
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch and removes the dialog, so
            // the next request builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
	}

}
