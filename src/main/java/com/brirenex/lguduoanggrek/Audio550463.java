/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView under play, pause, seek,
 * shuffle and repeat controls, and drives playback by binding to AudioService and sending it
 * intents. The playlist is either built directly from resource arrays or, when those arrays are
 * expandable, loaded, expanded and saved by Audio550463_PlaylistManager, which answers through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services
 * and registers three local receivers; onStop saves the list, cancels the cache sync and undoes
 * the binds and registrations. A per-track context menu sets ringtone, notification or alarm
 * sounds after permission checks, shares tracks, manages downloads and opens a track info dialog.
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

public class Audio550463 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sStartupDone = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" theme.
     */
    private static final ThemeChecker themeChecker = new ThemeChecker();

    /**
     * Vertical offset of the track info dialog's scroll view. onSaveInstanceState refreshes it
     * from the live dialog, onCreate restores it, showTrackInfo resets it to 0 for new info, and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. showTrackInfo fills them, setting artist, album and year to
     * empty strings. They round-trip through the saved instance state, and onPrepareDialog hides
     * each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Group 6 of the context menu sets it before showing
     * DIALOG_GETTING_TRACK_INFO, and onPrepareDialog reads it to start the load. It is cleared
     * when the info arrives, the load is cancelled, opening an asset fails or the activity is
     * destroyed. A value restored in onCreate counts as track info being restored.
     */
    AudioItem pendingItem;
    /**
     * The running metadata load, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it once results arrive.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri compared by isDifferentFromLast: a live stream whose uri equals this value gets empty
     * info at once instead of a load. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list on screen. When the service already holds the same list, this field is replaced by
     * the service's object, so index changes made here and by the service act on one Playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still pending at onStop is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * cacheBound is set from bindService's return value, so it is true while the bind is pending
     * and cacheService is still null; code that uses the service checks cacheService itself.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private CacheDownloadHolder trackLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and comparing it with the
     * no_track string decides whether the service's now-playing text or a stopped state may
     * overwrite the title.
     */
    private String statusText;

    /**
     * -1 means not read yet, and onCreate then takes AppHelper.getThemeId. It is passed to
     * AppHelper.getAppName when fallback share text is built.
     */
    int accentColor = -1;

    /**
     * Sound request and track index held while a settings or storage permission is asked for; -1
     * in both means nothing is pending. Negative buttons, cancels and finished requests reset
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a new shuffle or repeat message replaces the text
     * of the existing toast instead of building another one.
     */
    private Toast toast = null;

    /**
     * Tints for the control bar. applyColorTheme sets both; the shuffle and repeat icons use
     * primaryColor for an active mode and secondaryColor for an inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Refresh item of the options menu, or null before the menu exists or when the menu drops the
     * refresh action. startRefreshSpinner and stopRefreshSpinner expand or collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the list is expandable and so can be refreshed; onCreateOptionsMenu keeps the
     * refresh item only then. It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh starts before refreshMenuItem exists, so that onCreateOptionsMenu starts
     * the spinner once the menu is built. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need the playlist manager;
     * it makes onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Switches for the context menu entries and the share action; onCreateItemContextMenu adds
     * entries and onContextItemSelected acts on them only while their switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set when the activity hands over a non-configuration instance for recreation and cleared
     * again in onPause.
     */
    private boolean retainingConfig;

    private int swatchColor;

    /**
     * Request to play the first track once the service and list are ready. onServiceConnected and
     * refreshAdapter consume and clear it, and onCreate starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * True while the track info dialog should be on screen. OK and cancel clear it. It is saved so
     * onCreate can tell dialog state is coming back, and onPrepareDialog fills the dialog only
     * while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Visibility the blinker gives currentTimeView on its next tick: visible when true, invisible
     * when false, flipped after each tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Blinks the elapsed time while this list is paused. It starts on a Paused state and is
     * stopped by resetTitleBlink, which also leaves the view visible. Ticks do nothing until
     * setCurrentTime has found currentTimeView.
     */
    private Blinker titleBlinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            }
    );

    /**
     * Track index from the AutoPlayTrack extra, or -1. The first of onServiceConnected or
     * refreshAdapter that sees both the service and the list plays it and resets it to -1; an
     * explicit index is served before pendingAutoPlay.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and, when not yet bound, in playTrackAt; unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect it takes the service from the binder, refreshes the player UI and restarts
        // the blink if this list is paused. Then it reconciles lists: an empty or missing service
        // list gets this screen's list, the same list makes this screen adopt the service's object
        // and point the adapter at it, and a different list is left in place. A pending auto-play
        // runs afterwards, so it plays from whichever list is now shared.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>)service;
            audioService = binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here the screen and the service share one Playlist, so the current
                    // index and shuffle order the adapter shows are the service's own.
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // With autoPlayTrack 3 the fourth track plays and both auto-play requests are
                // cleared; with no index but pendingAutoPlay set, track 0 plays.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons follow the saved preferences first, so they match the user's modes even
            // after the service's list was adopted above.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null, so other methods can still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)service;
            cacheService = binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio550463_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackLoader = null;
        }
    };

    /**
     * Moves the seek bar and elapsed time once a second while the service is playing. It reposts
     * itself only when isPlaying is true, so a pause ends the loop until refreshPlaybackUi posts
     * it again, and the seekBar null set in onStop ends it at the next tick. A position of -1
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int currentTime = audioService.getCurrentPosition();

                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls and list view, restores dialog and menu state, then chooses the playlist
     * source. If the manager is idle, an expandable list is loaded from its saved file, while a
     * plain one is built from the resource arrays at once. If the manager is busy, its result
     * arrives later as a broadcast, so only the refresh flags and the spinner are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550463_activity_title);

        // setInflatedId(-1) keeps the id declared by the inflated layout; if inflation returns
        // null the stub is hidden.
        ViewStub deviceControls = (ViewStub)findViewById(R.id.music_controls);
        if (deviceControls != null) {
            deviceControls.setLayoutResource(R.layout.music_controls);
            deviceControls.setInflatedId(-1);
            if (deviceControls.inflate() == null)
                deviceControls.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseVisibility swaps their
        // visibility; the other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // audio_main has to provide R.id.recycler, since this method and many others use
        // recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppHelper.getThemeId(this);

        // true while a track info dialog is shown or being loaded
        boolean restoringTrackInfo;
        // Reads back everything onSaveInstanceState wrote. A saved pendingItem means a track info
        // load was under way, which also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status text goes back on the title at once, before the service is bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // A busy manager means a load or expansion started earlier will report back through
        // PlaylistManagerReceiver.
        if (!Audio550463_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio550463_track_types,
                            R.array.Audio550463_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours. While track info is showing or being restored, 0 is
                // passed as the maximum age instead.
                long maxAgeMS;
                if (!showingTrackInfo && !restoringTrackInfo)
                    maxAgeMS = 86400000L;
                else
                    maxAgeMS = 0;

                loadPlaylist(maxAgeMS);
            } else {
                // A non-expandable list is complete from the resource arrays, so it is built and
                // shown here without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is used in expandPlaylist; keep the two in step.
                builder.name = "Audio550463/playlist_7";
                Playlist.PlaylistBuilder trackBuilder =
                        builder.addTracks(this,
                                R.array.Audio550463_track_files,
                                R.array.Audio550463_track_titles,
                                R.array.Audio550463_track_descriptions,
                                R.array.Audio550463_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from getCurrentShuffleMode and getCurrentRepeatMode, so
                // a new list starts in the user's saved modes.
                trackBuilder.shuffleMode = getCurrentShuffleMode();
                trackBuilder.repeatMode = getCurrentRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh start computes these; after recreation they came back from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio550463_track_types,
                                R.array.Audio550463_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio550463_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyColorTheme take its colors from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Tints the controls. A color of -1 means use the toolbar theme's text color, and primaryColor
     * stays as it was if that theme attribute does not resolve; any other value becomes
     * primaryColor directly. Play, pause, previous, next, title and both times use the primary
     * color, the shuffle and repeat indicators the secondary one.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor stays equal to primaryColor when the toolbar theme attribute cannot be
        // resolved.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        ImageView imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Binds both services and registers the three local receivers each time the screen becomes
     * visible. Every step checks its own flag or field first, so a repeated call neither binds
     * twice nor registers a receiver twice; the non-null receiver fields are what tell onStop to
     * unregister them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed; audioConnection then sets
            // serviceBound when the connection arrives.
            Intent intent = new Intent("com.brirenex.lguduoanggrek.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE is sent as 0 here and everywhere else this class sets it, whatever
            // playerType holds.
            int savedPlayerType = 0;
            intent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", savedPlayerType);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the download state of the list's items.
        if (!cacheBound) {
            // A failed bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field to null, so registrations never stack.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the no-track state; the connection callback
        // refreshes the UI again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the cache sync is cancelled before the cache service is unbound, both services
     * are unbound, and the receivers are removed. titleView and seekBar are dropped so later calls
     * look the views up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio550463_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends the progress loop at its next tick, because the runnable
        // skips its work without a seek bar.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata load still running and drops the pending item and the service
        // reference before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the list's scroll position and the player state each time the screen leaves the
        // foreground.
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Saves the track info and menu state that onCreate reads back. The scroll offset is written
     * only while the dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A swatch of -1 leaves the control bar's background as it is. The contrast color is always
     * applied, and a contrast color of -1 sends applyColorTheme back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int contrastColor) {
        if (primarySwatchColor != -1) {
            swatchColor = primarySwatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyColorTheme(contrastColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance (){
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sends playback commands to the service by its own action strings. Play hands this screen's
     * list to the service first; pause and stop need only the service. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat steps through its three modes, each with a toast.
     */
    @Override
    public void onClick(View v) {
        Intent serviceIntent = null;
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service starts at the list's current index, or at 0 when there is no list.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", trackIndex);
                int savedPlayerType = 0;
                serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", savedPlayerType);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisList is true only with a non-null audioService, which the next line
            // relies on. Previous and next go through the service only when it plays this list;
            // otherwise they move this list's own index and redraw the rows.
            boolean playingThisList = isPlayingThisList();
            if (playingThisList) {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean playingThisList =
                    isPlayingThisList();
            if (playingThisList) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            } else if (playlist != null) {
                // MANUAL marks a user-requested step, as opposed to the automatic advance at the
                // end of a track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            // Any mode other than SEQUENTIAL turns shuffle off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

            // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back
            // to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * item is kept only for an expandable list; if a refresh began before the menu existed,
     * startProgressWhenReady makes this method start the spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio sub-items that match the current shuffle and repeat modes each time the
     * menu opens, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                int subItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleMenu.findItem(subItemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

                // repeat_mode_off is the fallback for a mode the switch does not list.
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = repeatMenu.findItem(subItemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550463_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the options menu; result stays false for any item not handled here, and the base
     * class then gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saving the scroll position first lets refreshAdapter scroll the expanded list
                // back to the same row.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            // The shuffle entries leave result false, so the base class also receives them.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            // The repeat entries act only when there is a list; without one, result stays false
            // and the base class handles the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }

            // Prefers the service's now-playing text and shareable uri when it is prepared: a
            // title X and uri u give the listening_to text for X, a space, then u. Otherwise the
            // list's current item goes through getNowPlayingText, and an empty result falls back
            // to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText += getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText += getNowPlayingText(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            }
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * The item id is the track index and the group id picks the action, both set by
     * onCreateItemContextMenu for groups 1 to 6. An id of -1 or an unknown group goes to the base
     * class; every handled group returns true even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        int groupId = item.getGroupId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Writing a system sound needs WRITE_SETTINGS; without it the user is asked first and the
        // request stays pending until onActivityResult.
        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_REQUEST_CODE, index);
                    } else {
                        requestWriteSettings(RINGTONE_REQUEST_CODE, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettings(NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_REQUEST_CODE, index);
                    } else {
                        requestWriteSettings(ALARM_REQUEST_CODE, index);
                    }
                }
                break;
            }

            // Shares one track's text as plain text; a missing item or list shows a toast instead
            // and no chooser opens.
            case 4: {
                if (shareContextEnabled) {
                    Intent intent = null;

                    AudioItem item1;
                    if (playlist != null) {
                        item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String shareText = getNowPlayingText(item1);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppHelper.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                break;
            }

            // Showing the progress dialog makes onPrepareDialog start the metadata load for
            // pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        pendingItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            // Downloads a non-stream track and asks for it to play afterwards. A play intent
            // carrying the track index, playlist id, manager prefix, title and a load intent for
            // the saved playlist file is wrapped in a PendingIntent and passed with the download,
            // either to the bound cache service or through a DOWNLOAD intent with the autoplay
            // flag.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        if (audioItem.isDownloadable() && !isStream) {
                            // Each PendingIntent gets its own request code from IdGenerator;
                            // PendingIntents built from equal intents with equal request codes
                            // would resolve to the same one.
                            int activityId = IdGenerator.nextId();

                            Playlist localPlaylist = playlist;

                            String trackTitle = audioItem.title;

                            Intent playIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", index);

                            int savedPlayerType = 0;
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", savedPlayerType);

                            if (localPlaylist != null) {
                                playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio550463_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", trackTitle);

                            // The load intent points at the same playlist file name that
                            // savePlaylist and loadPlaylist use.
                            Intent loadIntent = Audio550463_PlaylistManager.createLoadIntent(this,
                                    "Audio550463_playlist.json");
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);

                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent autoPlayPendingIntent =
                                    PendingIntent.getService(this, activityId, playIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as an intent that starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false,
                                            true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Downloads a non-stream track without playing it, through the bound service or a
            // DOWNLOAD intent with autoplay false.
            case 12: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        boolean isStream = item1.type.isLiveStream();
                        if (item1.isDownloadable() && !isStream) {
                            Intent intent;
                            if (cacheService != null) {
                                cacheService.downloadFile(item1.uri);
                            } else {
                                intent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pauses only when the chosen index is the current track of the list the service is
            // playing; other tracks are ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playingThisList =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisList) {
                        boolean isSameIndex = playlist.isCurrentIndex(index);
                        if (isSameIndex) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            // Stops only when the chosen index is the current track of the list the service is
            // playing.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playingThisList =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisList) {
                        boolean isSameIndex = playlist.isCurrentIndex(index);
                        if (isSameIndex) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            // For the track now playing from this list, seeks to 0 and sets its cache value to 0;
            // for any other track only the cache value is reset, and only with a bound cache
            // service. Rows are redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    boolean playingThisItem =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThisItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemValue(playlist.getUri(index), 0);
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(index), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the track's cached file through the bound service, or through a DELETE
            // intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (cacheService != null)
                            cacheService.deleteCache(item1.uri);
                        else {
                            Intent intent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Groups not handled here go to the base class.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Every entry uses the track index as its item id and its action as the group id, which is how
     * onContextItemSelected gets both back. An invalid index or missing list adds nothing; a
     * missing item still gets the sound and share entries under a generic title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem audioItem = null;

        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio; setRingtoneFromItem
        // repeats that check.
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. Scroll
     * position and cache sync are then refreshed for the new list. With the service bound, a
     * pending auto-play starts only when the service is stopped, or paused on another list; the
     * request is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter;
        adapter = recyclerView.getAdapter();
        if (adapter == null) {
            int listItemRowResId = R.layout.audio_list_row_audio550463;

            adapter =
                    new PlaylistAdapter(this, this, this,
                            playlist, listItemRowResId);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreScrollPosition();
        syncCache();

        // For example, with autoPlayTrack 2 and the service paused on this same list, nothing
        // starts and autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needToStart = audioService.isStopped() || (audioService.isPaused() && !playingThisList);
                if (needToStart) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needToStart = audioService.isStopped() || (audioService.isPaused() && !playingThisList);
                if (needToStart) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Sets the list's current index first, then asks the adapter for the item at that index. With
     * no adapter or no item nothing is sent to the service, but the index has already moved. With
     * a service it hands over this list and sends the play intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter pAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = pAdapter != null ? (AudioItem)pAdapter.getItem(trackIndex) : null;
        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // titleView is cleared so the next setTrackTitle looks the view up again.
            titleView = null;

            // If the connection has not arrived yet, binding with the play intent lets
            // onServiceConnected refresh the UI later; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. When the service plays
     * this list, the seek bar spans the track's duration and user drags seek the service;
     * otherwise everything returns to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisList()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached, no
                // status is known, or the status is the no-track text, so another status already
                // on screen is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 shows as 0:00; any other value goes through TimeFormatter.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second progress loop when the service is already playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this list; the
                    // elapsed time updates either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisList())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseVisibility(audioService.isPlaying());
            return;
        }

        // No service or another list playing: the seek bar is disabled and reset, play shows,
        // times read 0:00, the title reads no_track and the blink stops.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseVisibility(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Compares by isSamePlaylist rather than by identity, so an equal list loaded again still counts
     * as this list.
     */
    private boolean isPlayingThisList() {
        boolean result;
        // False whenever the service or the list is missing.
        result = audioService != null
                && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * Applies a shuffle mode to this list and the service's list, redraws the icon, stores the
     * mode name and shows the message when one is given. Turning shuffle on reshuffles this list;
     * the service's list is reshuffled only when hasSameOrder reports its order differs from this
     * list's, and left alone when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = audioService != null ?
                audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = playlist != null ?
                        serviceList.hasSameOrder(playlist) : true;
                if (!isSame)
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // The stored name is what getCurrentShuffleMode reads back, so it takes priority over any
        // list's own field; commit writes it before returning.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Sets the repeat mode on the service and on this list, redraws the icon, stores the mode name
     * for getCurrentRepeatMode and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Builds share text for one track. A title gets its non-empty artist, album and year added in
     * brackets, joined by commas; a shareable uri is added after a space. With no title the uri
     * alone is used. The result always goes through the listening_to format, even when empty.
     */
    private String getNowPlayingText(AudioItem trackItem) {
        String nowPlayingText = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artistText = trackItem.artist;
                String albumText = trackItem.album;
                String yearText = trackItem.year;

                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                // For title "Song", no artist, album "Live" and year "1999", the text becomes
                // "Song (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artistText;
                        if (hasAlbum)
                            title += ", " + albumText;
                        if (hasYear)
                            title += ", " + yearText;
                    }
                    else if (hasAlbum) {
                        title += albumText;
                        if (hasYear)
                            title += ", " + yearText;
                    }
                    else if (hasYear) {
                        title += yearText;
                    }

                    title += ")";
                }

                nowPlayingText = title;

                if (trackItem.hasShareableUri()) {
                    String streamUrl = trackItem.uri;
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += streamUrl;
                }
            } else if (trackItem.uri != null && trackItem.uri.length() > 0) {
                nowPlayingText = trackItem.uri;
            }
        }

        // An item that is null, or has neither title nor uri, still yields listening_to with an
        // empty argument.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * statusText is updated even when the view is not found, so the saved state and later
     * comparisons see the new text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * The view is looked up on first use and kept; the total time setter below works the same way.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Pause shows only when playing is true and the service is playing this list; every other case
     * shows play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean isPlayingThisList = playing ? isPlayingThisList() : false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlayingThisList ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingThisList ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A null uri counts as not different, so no load starts for it.
     */
    private boolean isDifferentFromLast(String latestHtml) {
        return latestHtml != null && !latestHtml.equals(lastBadHtml);
    }

    // Hands the new list to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        // Maps the service's current track into newPlaylist so the same track stays selected. When
        // the service holds an equal list, only its player state is copied over.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();
            if (!servicePlaylist.isEqual(playlist)) {
                // A different list in the service makes the method return here, leaving the
                // service's list and startPosition as they were.
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's own index is used when it still points at the item being played.
                // Otherwise the current item is looked up in newPlaylist, first as an item and
                // then by uri; a track missing from both leaves newPlaylist's index unchanged.
                int newIndex = servicePlaylist.getCurrentIndex();
                if (newIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem newItem = audioService.getCurrentItem();
                    if (newItem != null) {
                        newIndex = newPlaylist.indexOf(newItem);
                        if (newIndex == -1)
                            newIndex = newPlaylist.indexOfUri(newItem.uri);
                    } else {
                        newIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newIndex)) {
                    newPlaylist.setCurrentIndex(newIndex);
                }
            }
            // Copies the service's playback state onto the new list, so it is stored with the list
            // when saved.
            newPlaylist.playerState = audioService.getState();
        }

        // The service always ends up holding newPlaylist, with startPosition reset to 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * list, give it the saved modes, sync it with the service and rebuild the adapter; LOADED also
     * saves the list and refreshes the player UI. NOT_LOADED falls back to expanding from
     * resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisList;
                // Computed before the swap, against the old list; a service with no list at all
                // counts as playing this list.
                playingThisList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist tempPlaylist = Audio550463_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    // A freshly loaded list is saved back at once.
                    savePlaylist();

                    // If the service had this list before the swap, or none at all, it now gets
                    // the new object.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisList()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList;
                playingThisList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist tempPlaylist = Audio550463_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager returned a list.
                stopRefreshSpinner();
            } else if ("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list is not in the intent. It is published through setCurrentPlaylist before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        // The file name matches the one used by loadPlaylist, expandPlaylist and the load intent
        // in the download action.
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.action.SAVE", null, this, Audio550463_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550463_playlist.json");
        Audio550463_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved list no older than maxAgeMS; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.action.LOAD", null, this, Audio550463_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550463_playlist.json");
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Publishes a list with the same name as in onCreate but no tracks added, passes the resource
     * array ids and asks the manager to expand and then save it. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550463.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550463_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio550463/playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio550463_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550463_track_files);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550463_track_titles);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550463_track_descriptions);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550463_track_types);

        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550463_playlist.json");
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in this activity's private
     * preferences, with the list's player state and current index when a list exists.
     */
    private void saveScrollPosition() {
        if (layoutManager == null)
            return;

        int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollPosition == RecyclerView.NO_POSITION)
            scrollPosition = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Only the row index is read back; the stored player state and current track are not used
     * here.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        int scrollPosition = prefs.getInt("listIndex", 0);

        if (layoutManager != null)
            layoutManager.scrollToPosition(scrollPosition);
    }

    /**
     * Without a menu item yet, startProgressWhenReady records the request so onCreateOptionsMenu
     * can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears startProgressWhenReady, so a menu built afterwards does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * readSavedRepeatMode falls back to OFF when nothing is saved, so the list and service
     * fallbacks below run only when it returns null, which happens when getAppPreferences returns
     * null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        repeatMode = readSavedRepeatMode();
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

    /**
     * Same order as getCurrentRepeatMode: saved value, then the list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        shuffleMode = readSavedShuffleMode();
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

    /**
     * One named preferences file holds the shuffle and repeat modes, separate from the
     * per-activity file used for scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.brirenex.lguduoanggrek.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is saved; a saved name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String value =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        return mode;
    }

    /**
     * Returns OFF when nothing is saved; an unknown saved name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String value =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        return mode;
    }

    /**
     * Assumes a radio when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
     * without one.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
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

    /**
     * Receives loaded metadata, or AudioResult.empty(), for one track. The task and pending item
     * are cleared at once, then on the handler's thread the progress dialog is removed, the dialog
     * texts are built, showingTrackInfo is set and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String statusText;
                    // Listener details are built only for a non-null result that is not the object
                    // returned by AudioResult.empty(); otherwise the dialog shows the title and
                    // description only.
                    if (result != null && result != AudioResult.empty()) {
                        statusText = System.getProperty("line.separator");
                        // With item title "Radio" and song title "Tune", the title becomes
                        // "Radio", two line separators, then "Tune"; an empty song title leaves
                        // just "Radio".
                        trackInfoTitle =
                                result.getSongTitle().length() > 0 ? item.title + statusText + statusText + result.getSongTitle() : item.title;

                        // A non-zero status picks the online text. Each following line is joined
                        // with the platform line separator: listeners, peak, maximum, then
                        // bitrate.
                        String trackInfoText = getString(result.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoText += statusText;
                        trackInfoText +=
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoText += statusText;
                        trackInfoText +=
                                getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoText += statusText;
                        trackInfoText +=
                                getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoText += statusText;
                        trackInfoText +=
                                getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = trackInfoText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Before Android M the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending sound request, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult checks;
     * the negative button or a cancel clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirenex.lguduoanggrek"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Setting a sound also needs WRITE_EXTERNAL_STORAGE. Without it, the request code of the sound
     * is used for the permission request, after a rationale dialog when Android asks for one, and
     * the pending fields stay set for onRequestPermissionsResult. With it, the sound is set and
     * the pending request cleared.
     */
    private void setSoundWithPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read at click time from
                                        // pendingRequestCode, which this method set before showing
                                        // the dialog.
                                        ActivityCompat.requestPermissions(
                                                Audio550463.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // The request code selects the RingtoneManager type, and soundType carries the track
        // index.
        switch (requestCode) {
            case Audio550463.RINGTONE_REQUEST_CODE:
                setRingtoneFromItem(soundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case Audio550463.NOTIFICATION_REQUEST_CODE:
                setRingtoneFromItem(soundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case Audio550463.ALARM_REQUEST_CODE:
                setRingtoneFromItem(soundType, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid and the
     * track is not a live stream, and that a ringtone is not asked for on a device without a phone
     * radio. Each failure shows its own toast; otherwise SetRingtoneService receives the item, the
     * list's folder and the sound type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String soundTypeText = getSoundTypeLabel(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeText),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(trackIndex))
                selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String soundTypeText = getSoundTypeLabel(ringtoneType);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeText),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount does not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * These values serve as context-menu group ids (1 to 3), as permission request codes and as
     * pendingRequestCode, so they must stay in step with onContextItemSelected and
     * onRequestPermissionsResult.
     */
    public static final int RINGTONE_REQUEST_CODE = 1;
    public static final int NOTIFICATION_REQUEST_CODE = 2;
    public static final int ALARM_REQUEST_CODE = 3;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player UI from the audio service's broadcasts. Every broadcast is ignored while
     * the service is not playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisList()) {
                return;
            }

            if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE");

                intent.getIntExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);

                // STATE must hold the name of a PlaybackState constant; valueOf throws for any
                // other value, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, shows pause and resets the seek bar and time
                    // before any position is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing runs the full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        resetTitleBlink();
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    // Stopped resets the seek bar and time and blanks the title, unless the title
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        resetTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn for every state change, since each row can show the playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track, matching the Stopped handling
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();

                        boolean isStopped = playbackState == AudioService.PlaybackState.Stopped;
                        if (isStopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as is.
                String status =
                        intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Stops the blinker only when currentTimeView has been found, and then makes the view visible,
     * so the blink never leaves it hidden.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other mode reset the shuffle drawable with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        int enabledColor = primaryColor;
        int disabledColor = secondaryColor;

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary color; ALL_TRACKS shows it
     * in the primary color, and ONE_TRACK switches to the repeat-one icon in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        int enabledColor = primaryColor;
        int disabledColor = secondaryColor;

        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The second setColorFilter call replaces this one, so the primary color is what
                // shows.
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The first parameter is the request code passed to startActivityForResult, so 50 marks the
     * return from the write-settings screen. If the permission is now granted, the pending sound
     * request goes on to the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int resultCode, int resultValue, Intent data) {
        if (resultCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(resultCode, resultValue, data);
    }

    /**
     * Maps each request code back to its sound type and sets the sound for the pending track if
     * the first permission was granted. An empty result, such as a cancelled request, sets
     * nothing; the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * The parent screen counts as reachable only when themeChecker accepts the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only an expandable list is reconsidered: an EXPANDED status expands from resources again, a
     * SAVED status reloads the saved file with the 24-hour limit, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio550463_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Loads the banner into the content ad layout again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Managed dialogs are created once per id and then reused, while onPrepareDialog runs on every
     * showDialog. The track info dialog keeps its view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder =
                        new AlertDialog.Builder(this).setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }})
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }});
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the metadata load and removes the dialog,
                // so the next request creates a fresh one; with no task running it does nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs each time a managed dialog is shown, including after recreation. For the info dialog it
     * fills the sections; for the progress dialog it starts the metadata load for pendingItem, or
     * posts an error when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // An empty or missing title shows track_has_no_title.
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Each section's heading, separator and text are shown together when its text is
            // non-empty and hidden together otherwise; the same pattern repeats for album, year,
            // listener info and description.
            View headline = trackInfoView.findViewById(R.id.artist_heading);
            View separator = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headline != null)
                    headline.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headline != null)
                    headline.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            headline = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headline != null)
                    headline.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headline != null)
                    headline.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            headline = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headline != null)
                    headline.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headline != null)
                    headline.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            headline = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headline != null)
                    headline.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headline != null)
                    headline.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            headline = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headline != null)
                    headline.setVisibility(View.VISIBLE);
                if (separator != null)
                    separator.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, when the new description text
                    // has a height to scroll within.
                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headline != null)
                    headline.setVisibility(View.GONE);
                if (separator != null)
                    separator.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {

                // Live streams load only when their uri differs from lastBadHtml; an equal uri
                // shows empty info at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLast(item.uri)) {
                        pendingItem = item;

                        AudioLoader task = new AudioLoader(new TrackInfoDownloadListener(this, item));
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                    return;
                }

                pendingItem = item;

                TrackInfoListener callback = new TrackInfoLoadedCallback(this, item);

                // Asset tracks read their metadata from a file descriptor; if the list has a
                // folder it prefixes the path, so folder "music" and uri "a.mp3" give
                // "music/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder))
                            path = assetFolder + "/" + path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                // Every other track type loads its metadata from its uri.
                StreamMetadataTask task = new StreamMetadataTask(callback);
                trackInfoTask = task;

                task.execute(new String[]{item.uri});
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /** Starts the cache sync task once both the cache service and the playlist are there. */
    private void syncCache() {
        // A running sync is cancelled before a new one starts, so only the latest list's sync can
        // update the rows.
        if (cacheService != null && playlist != null) {
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Brings the cache states of the list's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; doInBackground reads the list and both services through
         * it.
         */
        Audio550463 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // True when any cache entry changed, which makes onPostExecute redraw the rows.
            Boolean result = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;

            if (playlist != null && cacheService != null) {
                // When isCacheEnabled() is false the file is never checked and fileExists stays
                // false. Cached flags are then cleared and DOWNLOADED entries reset to NONE.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                // With the audio service, playback states are also corrected; without it only
                // cached flags and downloaded entries are checked against the files.
                if (audioService != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty(), so no item here counts as now playing.
                    AudioItem currentItem = playingThisList
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int len = playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isNowPlayingItem = item.isSameAs(currentItem);

                        // A cached entry whose file is gone loses its cached flag, and a
                        // DOWNLOADED entry gets the flag back if its file exists or drops to NONE
                        // if it does not.
                        if (cacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = cacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    fileExists =
                                            cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                }
                                if (!fileExists) {
                                    cacheService.setItemFlag(fromUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    fileExists =
                                            cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                }
                                if (fileExists) {
                                    cacheService.setItemFlag(fromUri, true);
                                } else {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            // The state is the one read before the flag updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items download now when auto-download is on, unless they are
                            // live streams or not downloadable.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playingThisList || !isNowPlayingItem) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The now-playing item gets STREAMING or PLAYING from the service, or
                        // PAUSED when paused; a stopped service leaves its state as it is.
                        if (playingThisList && isNowPlayingItem) {
                            boolean playing;
                            playing = (audioService.isPlaying());
                            if (playing) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else {
                                boolean paused;
                                paused = audioService.isPaused();
                                if (paused) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as above, but continue skips entries that need no change,
                    // so result becomes true only for entries that were updated.
                    int len = playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        if (cacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = cacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    fileExists =
                                            cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                }
                                if (fileExists)
                                    continue;
                                cacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    fileExists =
                                            cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                }
                                if (fileExists) {
                                    cacheService.setItemFlag(fromUri, true);
                                } else {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after the background work; rows are redrawn only when the task
         * was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean)result;
            if (isCancelled() || !needUpdate)
                return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
