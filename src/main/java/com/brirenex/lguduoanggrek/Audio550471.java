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

/**
 * Acts as its own click listener for the control buttons and as both item-click and context-menu
 * listener for PlaylistAdapter; refreshList passes this activity for both adapter roles when it
 * creates the adapter.
 */
public class Audio550471 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;
	/**
	 * Static, so one checker instance is shared by every instance of this activity;
	 * isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();
	
	/**
	 * Holds the toolbar swatch color once onToolbarSwatchReady reports one other than -1; the
	 * music controls bar is painted with it.
	 */
	private int themeColor;
	/**
	 * Last text given to setTrackTitleText, kept even when the title view is missing so it can be
	 * saved and restored; several paths compare it with the no_track string to decide whether a
	 * title may be cleared or replaced.
	 */
	private String statusText;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; every use null-checks
     * it, because it stays null until the first connection arrives.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart, so it is already true while the connection
	 * is pending and audioCacheService may still be null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one prefetch pass is tracked; syncCache cancels the previous task before starting a
	 * new one, and onStop cancels and drops it.
	 */
	private PrefetchTask prefetchTask;

	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog to fill the fields and
	 * by onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;

    /**
     * Scroll offset of the track info dialog; restored from saved state, reapplied after layout in
     * onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; saved as a parcelable so that after recreation the
	 * progress dialog's prepare step can start the fetch again, and cleared when the fetch
	 * finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * isNewSource compares stream uris against this value; a live stream whose uri equals it is
	 * shown with empty info instead of being fetched again. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources must be expanded through the playlist manager; it decides
	 * whether onStop saves the playlist and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, playback starts from the first track as soon as both the service and a playlist
	 * are present; onCreate clears it, and both onServiceConnected and refreshList clear it once
	 * acted on.
	 */
	private boolean reloadPending;
    private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;	

	/**
	 * The refresh action item, or null before the menu exists or when needRefreshAction removed
	 * it; the refresh progress helpers only expand or collapse it when it is non-null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can show it once the item exists; saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the refresh action stays in the options menu; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should be shown with content; the dialog's OK button and
	 * cancel listener clear it, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheDownloadHolder cacheItemPending;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to AppHelper.getAppName to build the fallback share text; onCreate fills it from
	 * AppHelper.getThemeId while it is still -1.
	 */
	int playingIndex = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist position of a ringtone
	 * request that is waiting on a permission or settings screen; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint only; applyToolbarColors overwrites both colors in onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set before bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still in progress is released too, and
	 * then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on the ringtone, notification, alarm and share groups.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	
	private boolean shareVisible = true;
	/**
	 * Flipped by each seekTimer run, so successive runs alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it;
	 * showTrackInfo and the dialog-preparing code use it to leave the calling context before
	 * touching dialogs.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
	 * consumed once by whichever of onServiceConnected or refreshList first sees both a service
	 * and a playlist, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for AudioService; it adopts or hands over the playlist, applies a pending
	 * auto-play or reload request, and refreshes the controls and mode indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName classname, IBinder rawBinder) {
			// The binder is cast to ServiceBinder and the service taken from its serviceRef, so
			// this only works with binders returned by AudioService.
			audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
			serviceBound = true;
			// Called before the playlist is reconciled below, so the seek bar and labels reflect
			// whether the service was already playing this activity's playlist.
			updateSeekBarAndLabels();

			// A service already paused on this playlist gets the blinking current-time display
			// right away instead of waiting for the next Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState playerState = audioService.getState();
				if (playerState == AudioService.PlaybackState.Paused) {
					if (seekTimer != null) {
						seekTimer.start();
					}
				}
			}

			// Control the audio service with this playlist.
			if (playlist != null && audioService != null) {
				// A null or empty service playlist counts as having none, and this activity's
				// playlist is handed over instead.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's instance of this playlist.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance makes the local list, the adapter and
						// the service share one object, so cursor moves and shuffles made by the
						// service show up here without copying.
						playlist = servicePlaylist;
						// The start position is reset and auto-resume turned off whenever the
						// service is confirmed or given this playlist.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// The adapter can still be null when the connection arrives before
						// refreshList created it; it then picks up the adopted playlist when
						// refreshList runs.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet, hand it this one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the launching intent wins over a pending reload; either
				// way both requests are cleared so they are not replayed on a later reconnect.
				if (autoPlayTrack >= 0) {
					// Track requested by the launching intent.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				} else {
					if (reloadPending) {
						// Start playback from the first track.
						playTrackAt(0);
						reloadPending = false;
					}
				}
			}

			// Update shuffle and repeat indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy,
			// which is why other paths also test isPlayingThisPlaylist.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; it is bound in onStart and unbound in onStop, and the
	 * prefetch pass starts as soon as it connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder rawBinder) {
			// The service comes out of the same ServiceBinder wrapper as the audio service, so the
			// cast depends on AudioCacheService returning that binder type.
			audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio550471_cache.dat");
			// Runs the prefetch pass now that the cache service is available; syncCache does
			// nothing while the playlist is still null, and refreshList calls it again once the
			// playlist arrives.
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The pending cache download item is dropped with the connection.
			cacheServiceBound = false;
			cacheItemPending = null;
		}

	};

	/**
	 * Blinker repeatedly runs this runnable while started; it is started when playback pauses on
	 * this playlist and stopped by hideSeekTimer, which also leaves the label visible.
	 */
	private Blinker seekTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The view is set from the flag before the flag flips, so runs alternate: the
				// first run hides the label (flag false), the next shows it, and so on.
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Reposts itself on the seek bar every 1000 ms while the service reports playing, so the loop
	 * stops by itself on pause or stop; it also stops once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means none is known yet; the bar is still given -1, which
					// SeekBar clamps to 0, and the label is forced to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio550471_activity_title);

		// The controls layout is inflated into a ViewStub; NO_ID leaves the inflated root's own id
		// in place instead of replacing it with the stub's inflated id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// If inflation yields nothing the stub is hidden, and every later lookup of the
			// control views is null-checked.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need their listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        // The RecyclerView is required by the layout and is used here without a null check; its
        // adapter is created later in refreshList.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet set, so the value is filled once per activity instance.
		if (playingIndex == -1) {
			playingIndex = AppHelper.getThemeId(this);
		}
		
		boolean trackInfoActive;
		// Restores the track info, title text and refresh-menu state written by
		// onSaveInstanceState; the keys must match on both sides.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			// The key spelling "LastBad7Html" is the one onSaveInstanceState uses, so both must
			// change together.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track info fetch was under way, so it counts as active
			// track info and forces a zero max age for the playlist load below.
			if (pendingTrackInfoItem != null) {
				trackInfoActive = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Only a non-null saved title is pushed back into the title view; otherwise the view
			// keeps its layout text until the service updates it.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, which disables auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		reloadPending = false;
		// Skipped while the manager is already loading or expanding, so recreation during a load
		// does not start a second one; the result then arrives through PlaylistManagerReceiver.
		if (!Audio550471_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio550471_track_types, R.array.Audio550471_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 * 60 * 60 * 1000); when track info is showing or
				// being fetched, 0 is passed instead.
				long maxAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
				startPlaylistLoad(maxAge);
			} else {
				// Non-expandable tracks are built straight from the four resource arrays with the
				// saved modes, and the list is drawn at once without waiting for the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio550471/playlist_11";
				builder = builder.addTracks(this, R.array.Audio550471_track_files, R.array.Audio550471_track_titles, R.array.Audio550471_track_descriptions, R.array.Audio550471_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start recomputes whether
			// the playlist is expandable and whether the refresh action is needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio550471_track_types, R.array.Audio550471_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If the manager is expanding, the refresh progress is shown, or deferred via
			// progressRunning until the menu exists.
			if (Audio550471_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front, even when nothing
		// is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
        // -1 asks applyToolbarColors to take the title color from the toolbar theme;
        // onToolbarSwatchReady later repeats the call with a real color.
        applyToolbarColors(-1);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio550471_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {

		// -1 means no swatch was found, so the controls keep their background and only the tint is
		// reapplied below.
		if (swatchColor != -1) {
			themeColor = swatchColor;
			LinearLayout controlsBack = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsBack != null) {
				controlsBack.setBackgroundColor(themeColor);
			}
		}

		// A titleColor of -1 falls back to the toolbar theme's text color inside
		// applyToolbarColors.
		applyToolbarColors(titleColor);
	}
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.check(this, "material");
	}

	/**
	 * Every step is guarded by its own field, so a repeated onStart without onStop does not bind
	 * or register twice; onStop clears the same fields.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set first so a second onStart before the connection arrives does not
		// bind again; onServiceConnected later sets serviceBound.
		if (!serviceBound && !serviceBinding) {
			// Bind to service.
			serviceBinding = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not already running.
			Intent serviceIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// The cache service keeps the download state of the playlist's items.
		if (!cacheServiceBound) {
			// The bind result is stored as the bound flag, so a failed bind leaves it false and
			// the next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// The audio receiver listens for state, now-playing text, position, track-change and error
		// broadcasts; registering through LocalBroadcastManager keeps them within this app's
		// process.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Refreshes the controls at once; until the service connects this shows the disconnected
		// state (no track, times "0:00").
		updateSeekBarAndLabels();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is saved on every pause so refreshList can scroll back to it
		// after recreation or a later load.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when a fetch is in progress, so onCreate reads null otherwise.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

        outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise nothing is
		// stored and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		// Teardown mirrors onStart: save, cancel the prefetch pass, unbind both services,
		// unregister all three receivers, then drop cached views.
		super.onStop();
		
        // An expandable playlist is saved here unless the manager is already saving or expanding,
        // so two writes to the same file are not started.
        if (playlistExpandable) {
            if (!Audio550471_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }
		// audioCacheService is cleared with the binding, so prefetch and context-menu actions fall
		// back to sending intents to the cache service.
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing seekBar makes progressUpdater stop reposting itself, and both views are looked
		// up afresh after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status expands again from
		// resources, and a SAVED status reloads the saved file with a 24-hour max age; other
		// statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio550471_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onDestroy() {

		// Cancelling the info task and clearing the pending item keep a late result from being
		// shown through this destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfoItem = null;
        
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Returned from the write settings screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					startRingtoneSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Request codes 1, 2 and 3 are the ringtone types startRingtoneSet passes as permission
		// request codes, so each maps to its RingtoneManager type.
		switch (requestCode) {
		case 1:	{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
		} break;
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		} break;
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
		} break;
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} break;
		}
		
		// Reset pending request.
		pendingRequestCode = -1;
		// The pending request is cleared after every result, including codes handled by the
		// superclass, because startRingtoneSet records a new one each time.
		pendingItemIndex = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint() {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated in full and then trimmed: share is kept as an always-visible action
        // when shareVisible is set, and refresh only when needRefreshAction is set.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
            
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request that arrived before the menu existed is applied now that
            // refreshMenuItem is known.
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int mode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkable = shuffleMenu.findItem(mode);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        
        // Repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the "off" entry, so an unmatched repeat mode still checks one item.
                int mode = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    mode = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    mode = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    mode = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkable = repeatMenu.findItem(mode);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        // The shuffle entries leave handled false, so the method returns whatever the superclass
        // reports for them.
        case R.id.shuffle_mode_on:   	    
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:   	    
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
		// Repeat entries only take effect when a playlist exists; without one the item falls
		// through to the superclass.
		case R.id.repeat_mode_off:   	    
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
            break;
        case R.id.repeat_mode_single:   	    
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
            break;
        case R.id.repeat_mode_all:   	    
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
            break;

		case R.id.refresh:
			// The list position is saved before the playlist is replaced by an empty one inside
			// expandPlaylist, so the scroll can be restored after expansion.
			saveListPosition();
			expandPlaylist();            
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
			handled = true;
			break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

		case R.id.share: {
			String message = "";
			// The share text prefers the service's now-playing text when it is prepared, skipping
			// the no_track placeholder, and appends the current item's uri when it is shareable.
			// For a title "Song A" with a shareable uri the message is the listening_to text for
			// "Song A", a space, then the uri.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			// With no usable text from either source the message falls back to the listening_to
			// text built with the app name.
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppHelper.getAppName(this, playingIndex));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(share);
			handled = true;
		} break;

        case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
            break;
			
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		
		if (v == null) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.prev:
			
			// When the service plays this playlist, previous and next go through the service;
			// otherwise only the local cursor moves and the list is redrawn to show the new
			// selection.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.play: {
			// Play hands the local playlist to the service and requests its current index, falling
			// back to 0 without a playlist; nothing happens before the service has connected.
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
				startService(playIntent);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
			}
		} break;
		case R.id.pause:
			
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.indicator_shuffle:
			
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
			// new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat: {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a
			// tap while on ONE_TRACK switches to ALL_TRACKS.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
			default: {} break;
			}
		} break;
		default: {} break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched;
		// other ids go to the superclass.
		Dialog dialog = null;
		switch (id) {
		case 2:

			// Track info dialog.
            trackInfoView = LayoutInflater.from(Audio550471.this).inflate(R.layout.audio_track_info, null);
			// The view is kept in trackInfoView so onPrepareDialog can fill it each time dialog 2
			// is shown; OK and cancel both clear showingTrackInfo.
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3: {
			// Progress dialog while track info is fetched.
			ProgressDialog p = new ProgressDialog(this);
			dialog = p;
			p.setMessage(getString(R.string.getting_track_info));
			p.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so the next showDialog(3) creates
			// a new one and onPrepareDialog starts a fresh fetch.
			p.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
		} break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			
			// Each of the five sections shows its heading, divider and text only when its value is
			// non-empty, and is hidden with GONE otherwise; the title falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (album != null) album.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (year != null) year.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null) shoutcast.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied in a post so it runs after the
							// dialog lays out its text; this only happens when a description is
							// present.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (description != null) description.setVisibility(View.GONE);
				}
			}
			break;
		case 3: {
			
			// Preparing dialog 3 starts the fetch for the pending item, so every showDialog(3)
			// launches one task.
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				
				// Live streams are fetched through AudioLoader unless their uri matches
				// lastBadHtml; in that case info is shown at once with an empty result, which
				// fillTrackInfo treats as having no status lines.
				if (trackItem.type.isLiveStream()) {
					
					// Internet stream.
					if (isNewSource(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;
						AudioLoader streamInfoTask = new AudioLoader(new Audio550471_TrackDownloadListener(this, trackItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{ trackItem.uri });
					} else {
						showTrackInfo(trackItem, AudioResult.empty());
					}
				} else {
					
					// Not a live stream, read the file's metadata.
					pendingTrackInfoItem = trackItem;
					TrackInfoListener callback = new Audio550471_TrackInfoCallback(this, trackItem);
					// Assets are opened through the AssetManager under the playlist folder: with
					// folder "tracks" and uri "a.mp3" the file opened is "tracks/a.mp3"; a null or
					// empty folder uses the uri alone.
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try {
                            String fileName = trackItem.uri;
                            String trackFolder = playlist != null ? playlist.folder : null;
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                fileName = trackFolder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{ assetFd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio550471_ShowTrackRunnable(this, trackItem));
							}
						}
					} else {
						// Non-asset files have their metadata read from the uri by
						// StreamMetadataTask, which reports to the same callback as the asset
						// path.
						StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{ trackItem.uri });
					}
				}
			} else {
				// Without a pending item there is nothing to fetch. Removal and the
				// unable_to_get_track_info toast are posted rather than done inside onPrepareDialog.
				if (uiHandler != null) {
					uiHandler.post(new Audio550471_TrackInfoErrorRunnable(this));
				}
			}
		} break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Set when playback was requested, for analytics.
		boolean playbackRequested = false;

		// Get information about context menu item from context menu entry.
		int position = item.getItemId();
		// The item id carries the playlist position, since onCreateItemContextMenu adds every
		// entry with position as its id, and the group id selects the action; an id of -1 goes to
		// the superclass.
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
                // Ringtone, notification and alarm entries share one path: if settings can be
                // written the ringtone flow starts now, otherwise the write-settings request runs
                // first and onActivityResult resumes it.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSet(1, position);
                    } else {
						startWriteSettingsRequest(1, position);
                    }
                }
				break;
			case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSet(2, position);
                    } else {
						startWriteSettingsRequest(2, position);
                    }
                }
				break;
			case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSet(3, position);
                    } else {
						startWriteSettingsRequest(3, position);
                    }
                }
				break;
			// Sharing a row uses buildNowPlayingText for that item, with the app-name text as
			// fallback; a missing item or playlist shows an error toast and nothing is started.
			case 4: {
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppHelper.getAppName(this, playingIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
			} break;
			// Track info sets the pending item and shows the progress dialog, whose prepare step
			// starts the fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
			} break;
			// Download-and-play applies only to downloadable, non-stream items; a play
			// PendingIntent is built for the cache service to fire after the download, carrying
			// the playlist id, the manager's action prefix, the title and a PendingIntent that
			// reloads the saved playlist.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Request codes come from IdGenerator so each PendingIntent stays
						// distinct; PendingIntents that differ only in extras would otherwise be
						// matched and reused.
						int key = IdGenerator.nextId();
						
						Playlist trackPlaylist = playlist;
						String trackTitle = audioItem.title;

						Intent playIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
						if (trackPlaylist != null) {
							playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", trackPlaylist.id);
						}
						playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX", Audio550471_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", trackTitle);
						}
						Intent loadPlaylistIntent = Audio550471_PlaylistManager.buildLoadIntent(this, "Audio550471_playlist.json");
						playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
						PendingIntent queueItem = PendingIntent.getService(this, key, playIntent, 0);
						if (queueItem != null) {
							// A connected cache service gets the download call directly; otherwise
							// the cache service is started with a DOWNLOAD intent carrying the uri
							// and the auto-play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, queueItem);
							} else {
								Intent downloadIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT", queueItem);
								startService(downloadIntent);
							}
							playbackRequested = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;
			// Download-only follows the same two routes without auto-play.
			case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
			} break;
			// Cancelling a download is only possible while the cache service is connected;
			// otherwise the action does nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			} break;
			case 14:
			case 15: {
                playTrackAt(position);
                playbackRequested = true;
			} break;
			// Pause and stop from the menu act only when the row is the current track of the
			// playlist the service is playing; the start position and auto-resume are reset first.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean needPlay = false;
					if (trackIsCurrent) {
						needPlay = playlist.isCurrentIndex(position);
					}
					if (needPlay) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
			} break;
			case 17: {
				if (audioService != null && playlist != null) {
					boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean needPlay = false;
					if (trackIsCurrent) {
						needPlay = playlist.isCurrentIndex(position);
					}
					if (needPlay) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
			} break;
			// Rewind seeks the service to 0 when the row is the current track, and in both cases
			// resets the item's stored value in the cache service to 0; the list is redrawn only
			// when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean needPlay = false;
					if (trackIsCurrent) {
						needPlay = playlist.isCurrentIndex(position);
					}
					boolean playlistChanged = false;
					if (needPlay) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                        }
						playlistChanged = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getUri(position), 0);
							playlistChanged = true;
						}
					}
					if (playlistChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} break;
			// Deleting a cached file goes to the connected cache service, or is sent as a DELETE
			// intent when it is not connected.
			case 19: {
				if (playlist != null) {
					AudioItem mp3Item = playlist.getItem(position);
					if (mp3Item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(mp3Item.uri);
						} else {
							Intent serviceIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", mp3Item.uri);
							startService(serviceIntent);
						}
					}
				}
			} break;
			default:
				return super.onContextItemSelected(item);
			}

	        if (playbackRequested) {
	            sendAnalyticsEvent();
	            getActivityTitleForAnalytics();
	        }

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		sendAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Set menu title to the title of the track under the cursor.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneIdle()) {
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
	
	/**
	 * Moves the local cursor, checks that the adapter has an item at that position, then hands the
	 * whole playlist to the service with a play request for that index.
	 */
	private void playTrackAt(int position) {

		// Remember current track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null) {
			audioItem = (AudioItem)playlistAdapter.getItem(position);
		}
		// Without an adapter or an item the method returns after moving the cursor, so no play
		// request is sent.
		if (audioItem == null) {
			return;
		}

		// The play intent only goes out after the service has connected; before that the request
		// is lost unless autoPlayTrack or reloadPending replays it.
		if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position);
			startService(intent);

			// Clear title view.
			trackTitleView = null;
			// If the service is not bound, the play intent is also used to bind it; otherwise the
			// controls are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
				updateSeekBarAndLabels();
			}
		}
	}

	/**
	 * Derives the active color from titleColor, or from the toolbar theme when it is -1, and a
	 * secondary inactive color from it, then tints the controls: playback buttons and labels in
	 * the active color, shuffle and repeat in the inactive one.
	 */
	private void applyToolbarColors(int titleColor) {

		if (titleColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// When the theme attribute resolves to 0, activeColor keeps its previous value.
			if (themeId != 0) {
				titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = titleColor;
			}
		} else {
			activeColor = titleColor;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Builds "title (album, artist, year)" with only the non-empty parts; for example title
	 * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A shareable uri is
	 * appended after a space, a missing title falls back to the uri alone, and the result is
	 * always wrapped in the listening_to text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		
		String playing = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					playing = title + " (";
					if (hasAlbum) {
						playing += album;
						if (hasArtist) {
							playing += ", " + artist;
						}
						if (hasYear) {
							playing += ", " + year;
						}
					} else if (hasArtist) {
						playing += artist;
						if (hasYear) {
							playing += ", " + year;
						}
					} else if (hasYear) {
						playing += year;
					}
					playing += ")";
				} else {
					playing = title;
				}

				if (item.hasShareableUri()) {
					if (playing.length() > 0) {
						playing += " ";
					}
					playing += item.uri;
				}
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					playing = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, playing);
	}

	/**
	 * Does nothing until currentTimeView has been looked up, since the blinker only toggles that
	 * view.
	 */
	private void hideSeekTimer() {
		if (seekTimer != null && currentTimeView != null) {
			seekTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again on every call and sets it up from the service when it is playing
	 * this playlist; otherwise it resets the controls to the no-track state.
	 */
	private void updateSeekBarAndLabels() {

		// Get seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Connected to audio service?
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				// Track prepared?
				if (audioService.isPrepared()) {

					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when no title view is cached yet, no text is
					// stored, or the stored text is the no_track placeholder, so a more specific
					// text already shown is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					// A position of -1 is shown as progress 0 and "0:00"; a duration of -1 shows a
					// total of "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second updater while playing; progressUpdater then keeps
					// itself going until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// Set seekbar click handler.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {	}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {	}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disconnected from audio service.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				hideSeekTimer();

                // The list is redrawn so rows drop any playing marker when the service is not on
                // this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/** Starts the prefetch task once both the cache service and the playlist are there. */
	private void syncCache() {
		if (audioCacheService != null && playlist != null) {
			// The earlier pass is cancelled first so two passes never update the same cache
			// records at once.
			if (prefetchTask != null) {
				prefetchTask.cancel(true);
			}
			prefetchTask = new PrefetchTask();
			prefetchTask.activity = this;
			prefetchTask.execute();
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the service's playback state, off
	 * the main thread, and returns whether the list needs redrawing; it reads the activity's
	 * fields directly through the activity reference.
	 */
	final class PrefetchTask extends AsyncTask {
		Audio550471 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			
			boolean needRefresh = false;
			
            // The playlist and cache service are captured once, but the loops below read
            // activity.playlist again on each step.
            Playlist localPlaylist = activity.playlist;
            AudioCacheService cacheStore = activity.audioCacheService;
            if (localPlaylist != null && cacheStore != null) {
				
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                // With a service, each item is checked against its cache file, queued downloads
                // are restarted when auto-download is on, stale playing states are reset, and the
                // current item gets its live state; without one, only the file check runs.
                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder empty item stands in
                    // for the current one so the isSameAs test below has something to compare
                    // against.
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before every item, so a pass cancelled by
                        // syncCache or onStop stops at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheStore.containsItem(path)) {
                                CacheItem localItem = cacheStore.getItem(path);
                                if (localItem.cached) {
                                    // Registered as a saved file, check to see if the file still exists.
                                    if (!(cacheEnabled && activity.hasCachedFile(localItem.fileName))) {
                                        cacheStore.setItemFlag(path, false);
                                        needRefresh = true;
                                    }
                                } else if (localItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not registered as a saved file.
                                    if (cacheEnabled && activity.hasCachedFile(localItem.fileName)) {
                                        cacheStore.setItemFlag(path, true);
                                    } else {
                                        cacheStore.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState cacheState = localItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheStore.downloadFile(item.uri);
                                    }
                                } else {
                                    // Items that are no longer current can't be playing.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING record on a row that is not the
                                        // service's current item is set to STOPPED, since only the
                                        // current item can be playing.
                                        if (!playingList || !isCurrent) {
                                            cacheStore.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                            needRefresh = true;
                                        }
                                    }
                                }
                            }
                            // The current item's state is set from the service even when the cache
                            // has no record for it; STREAMING versus PLAYING follows isStreaming,
                            // and PAUSED follows isPaused.
                            if (playingList && isCurrent) {
                                // Set current cache state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheStore.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        cacheStore.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheStore.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
				} else {
                    // No audio service, only check the cached files.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (cacheStore.containsItem(path)) {
                                CacheItem localItem = cacheStore.getItem(path);
                                if (localItem.cached) {
                                    // Registered as a saved file, check to see if the file still exists.
                                    if (!(cacheEnabled && activity.hasCachedFile(localItem.fileName))) {
                                        cacheStore.setItemFlag(path, false);
                                        needRefresh = true;
                                    }
                                } else if (localItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not registered as a saved file.
                                    if (cacheEnabled && activity.hasCachedFile(localItem.fileName)) {
                                        cacheStore.setItemFlag(path, true);
                                    } else {
                                        cacheStore.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
			
			return Boolean.valueOf(needRefresh);
		}

        @Override
        protected void onCancelled() {
        }

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only if the pass made changes and was not cancelled.
			Boolean needRefresh = (Boolean)result;
			if (!isCancelled() && needRefresh.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

    /**
     * Handles the playlist manager's results on the main thread, since LocalBroadcastManager
     * delivers there: a loaded or expanded playlist replaces the current one, and a failed load
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist = null;

                // Decided before the swap below: a service with no playlist counts as playing this
                // one, and a service playlist that is not the same playlist does not.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playingThisPlaylist = true;
                    if (servicePlaylist != null) {
                        if (!(servicePlaylist.isSamePlaylist(playlist))) {
                            // No match.
                            playingThisPlaylist = false;
                        }
                    }
                }

                // The current modes are read before the swap and copied onto the new playlist, so
                // a reload keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio550471_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					// Send loaded playlist to audio service.
                    replacePlaylistInService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (playingThisPlaylist) {
						// Change audio service list to use this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndLabels();

                    // A service paused on this playlist gets the blinking time display, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
							if (seekTimer != null) {
								seekTimer.start();
							}
                        }
                    }
                }
            } else if ("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded, expand it from resources.
                expandPlaylist();
            } else if ("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playingThisPlaylist = true;
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            // No match.
                            playingThisPlaylist = false;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio550471_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					// Send expanded playlist to audio service.
                    replacePlaylistInService(playlist);
                    
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // There is no save here, since expandPlaylist asks the manager to save after
                    // expanding.
                    if (playingThisPlaylist) {
						// Change audio service list to use this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.broadcast.ERROR".equals(action)) {
                String mode = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");
                if (mode != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                    // other string. Only ERROR_EXPANDING has an effect, hiding the refresh
                    // progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(mode);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.brirenex.lguduoanggrek.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from the service's broadcasts; everything is ignored unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE");
				intent.getIntExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// for null or any other string.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
				// Preparing shows the pause button right away and resets the time to "0:00", so
				// the controls look active before playback starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					hideSeekTimer();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					hideSeekTimer();
					// Only clear a title that was set since the last track was loaded.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				// Playing goes through updateSeekBarAndLabels, which also restarts the
				// once-a-second progress updates.
				case Playing:
					updateSeekBarAndLabels();
					updatePlayPauseButtons(true);
					hideSeekTimer();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (seekTimer != null) {
						seekTimer.start();
					}
					break;
				default:
					break;
				}
                // The list is redrawn after every state change so the row markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position defaults to 0 when the extra is missing.
					int seekPosition = intent.getIntExtra("com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder; while the service is
				// stopped, a new text is replaced by "" unless the placeholder is already showing.
				if (title != null && title.length() != 0) {
					// Clear the title when playback is stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}

				setTrackTitleText(title);
			} else if ("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Connected to audio service?
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	////////////////////////
	// Utility methods.
	////////////////////////
	
	void showTrackInfo(final AudioItem item, final AudioResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewSource(item.uri);
				}
			});
		}
	}

	/**
	 * A non-empty result adds the song title under the item's title after two line breaks and
	 * builds the status block: online or offline by a non-zero status, then current and unique
	 * listeners, peak, max and bitrate, one per line. Artist, album and year are always left
	 * empty, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, AudioResult result) {
        String titleText;
        String metaText;
        if (result != null && result != AudioResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            titleText = item.title;
            if (result.getSongTitle().length() > 0) {
                titleText = titleText + lineBreak + lineBreak + result.getSongTitle();
            }
            final int onlineStatus = result.status;
            metaText =
                    getString(onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            titleText = item.title;
            metaText = "";
        }
        trackInfoTitle = titleText;
        trackInfoShoutcast = metaText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

	private boolean hasCachedFile(String fileName) {
		AudioCacheService cacheService = audioCacheService;
		// True only when the cache service is connected, the name is non-empty, and a file exists
		// at the path the service gives for that name.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	private boolean isNewSource(String url) {
		// A null uri is never new, and neither is the uri stored in lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	private void startPlaylistLoad(long maxAgeMillis) {
		// Asks the manager to load the saved playlist file, passing the maximum age of the saved
		// copy in milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		Intent serviceIntent = new Intent("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.action.LOAD", null, this, Audio550471_PlaylistManager.class);
		serviceIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550471_playlist.json");
		serviceIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		// The save request names the same file that startPlaylistLoad reads and expandPlaylist
		// writes.
		Intent serviceIntent = new Intent("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.action.SAVE", null, this, Audio550471_PlaylistManager.class);
		serviceIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550471_playlist.json");
		// Hand the current playlist to the manager for saving.
		Audio550471_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void setCurrentTimeText(String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitleText(String title) {
        // The text is stored first, so it is kept for saving and for later comparisons even when
        // no title view is found.
        statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void resetSeekBar() {
		// The seek bar is looked up again if onStop cleared it, so a Stopped broadcast still
		// resets the visible bar.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String time) {
		
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so quick mode changes replace the text shown
			// instead of queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    private void expandPlaylist() {
        // Installs an empty playlist with the same name and modes as the manager's current
        // playlist, then asks the manager to fill it from the four resource arrays and save the
        // result; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550471.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550471_PlaylistManager.class);

		// Create new empty playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio550471/playlist_11";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio550471_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550471_track_files);
		intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550471_track_titles);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550471_track_descriptions);
		intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550471_track_types);
		intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550471_playlist.json");
		intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshProgress();
    }

	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as click and context-menu listener; later
		// calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, Audio550471.this, Audio550471.this, playlist, R.layout.audio_list_row_audio550471));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll position and the cache pass follow every playlist change; syncCache only starts
		// once the cache service is also connected.
		restoreListPosition();
		syncCache();

		// Control playback.
		if (playlist != null && audioService != null) {
			// Track requested by the launching intent.
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playlistMatch)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending reload there is nothing to start, so this returns before
				// reloadPending is cleared.
				if (!reloadPending) {
					return;
				}
				// Check if not current playlist.
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playlistMatch)) {
					playTrackAt(0);
				}
			}
			reloadPending = false;
		}
	}

	private void restoreListPosition() {

		// getPreferences is private to this activity class, so the saved row index does not mix
		// with other activities; 0 is used when nothing was saved.
		SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
		if (activityPrefs != null) {
			int listIndex = activityPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {

		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0; the playlist's player state
			// and current index are stored alongside, and commit writes them synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
			if (activityPrefs != null) {
				SharedPreferences.Editor editor = activityPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// This file holds the shuffle and repeat modes read by loadShuffleMode and loadRepeatMode
		// and written by the mode setters.
		return getSharedPreferences("com.brirenex.lguduoanggrek.AudioActivity", Context.MODE_PRIVATE);
	}

	private void showRefreshProgress() {
        // Without the menu item yet, the request is remembered in progressRunning and applied by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
        } else {
            progressRunning = true;
        }
	}

	private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * The ringtone type (1, 2 or 3) doubles as the permission request code, so
	 * onRequestPermissionsResult can resume the right kind; pending values are recorded first and
	 * cleared on every refusal or completion.
	 */
	private void startRingtoneSet(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission again.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Request once more.
                            ActivityCompat.requestPermissions(Audio550471.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

                        } break;
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;

                        } break;
                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        } break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Already have permission.
            switch (type) {
            case 1: {
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
			} break;
            case 2: {
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
			} break;
			case 3: {
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
			} break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
        }
    }

	/**
	 * Explains why write-settings access is needed, then opens the system screen for this package
	 * with request code 50, which onActivityResult handles; declining or cancelling clears the
	 * pending request.
	 */
	private void startWriteSettingsRequest(int type, int position) {

		pendingRequestCode = type;
		pendingItemIndex = position;

		// Show an explanation to the user, then open the write settings screen.
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.brirenex.lguduoanggrek"));
                    startActivityForResult(intent, 50);
			     } break;
                case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                } break;
                default: {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                } break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }
	
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode returns null only when getPrefs yields null, so the stored mode, or OFF
		// when none is stored, normally takes precedence over the playlist's and the service's
		// mode.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode != null) {
			return repeatMode;
		}
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
		} else if (audioService != null) {
			repeatMode = audioService.getRepeatMode();
		} else {
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode != null) {
			return shuffleMode;
		}
		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			shuffleMode = audioService.getShuffleMode();
		} else {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name must match a RepeatMode constant; valueOf throws for any other
			// string.
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// As with repeat mode, a stored shuffle name that matches no ShuffleMode constant
			// makes valueOf throw.
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Switching to SHUFFLE reshuffles the local playlist every time, even if it was already
		// shuffled; SEQUENTIAL only changes the mode field.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist can be the very same instance as the local one, since
			// onServiceConnected may adopt it. hasSameOrder then holds, and the list is not
			// shuffled a second time right after the local shuffle above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		// After the lists are updated, the indicator, the saved preference and an optional toast
		// follow; an empty or null message shows no toast.
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Repeat mode goes to the service directly rather than through its playlist, then to the
		// local playlist, the indicator and the preferences.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRingtoneFromItem(int index, int type) {

		// Checks are made in order: storage mounted, valid item, not a live stream, and telephony
		// present for ringtones; each failure shows a toast naming the ringtone type.
		boolean hasStorage = isExternalStorageMounted();
		if (!hasStorage) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		Playlist activePlaylist = playlist;
		if (activePlaylist != null) {
			item = activePlaylist.isValidIndex(index) ? activePlaylist.getItem(index) : null;
			if (item != null) {

				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else {
					boolean isPhoneIdle = isPhoneIdle();

					// Ringtones can only be set on devices with telephony.
					if (!isPhoneIdle && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Start set ringtone service.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
						serviceIntent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			// Only the three RingtoneManager types are accepted; the callers in this class pass
			// nothing else.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String sendAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart through its which argument;
		// dismissing without a button goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings permission, so writing is always
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}	

	private boolean isPhoneIdle() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no TelephonyManager or the device reports a phone type other than
		// NONE, so a device without a phone radio returns false and cannot set ringtones.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    private boolean isPlayingThisPlaylist() {
    	// The shared test for whether the service is on this activity's playlist; false whenever
    	// either side is missing.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatModeView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatModeView != null) {
			int color;
			// OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
			// in the active color, and ALL_TRACKS the plain icon in the active color, so
			// ALL_TRACKS differs from OFF by tint only.
			switch (repeatMode) {
			case OFF:
				repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatModeView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleModeView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleModeView != null) {
			int color;
			// SEQUENTIAL resets the icon and uses the inactive color, while SHUFFLE keeps the
			// current icon and only switches to the active color.
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the service on the track it is playing; if
	 * the service already holds a different playlist, the new one is not handed over at all.
	 */
	private void replacePlaylistInService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// Callers set the playlist field to newPlaylist before calling, so this compares
				// the service's list with the new one; an equal list skips the index carry-over.
				if (!servicePlaylist.isEqual(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is currently on.
					int index = servicePlaylist.getCurrentIndex();
					// The service cursor is trusted only when it points at the item actually being
					// played. Otherwise the item is looked up in the new list, first as an item
					// and then by uri, and -1 means neither matched.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new playlist's cursor
					// unchanged; for example, if the service's cursor is at 3 but it plays another
					// item, that item is looked up and, when found at 5, the cursor is set to 5.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a playlist, even when the
				// track index was not carried over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

}
