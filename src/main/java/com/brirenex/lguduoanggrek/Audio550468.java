/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls. Playback runs
 * in AudioService and download state is kept in AudioCacheService. Both services are bound in
 * onStart and released in onStop, so the service fields are only set between those calls. The
 * playlist is either built at once from resource arrays or, when it is expandable, requested from
 * Audio550468_PlaylistManager through LOAD, EXPAND and SAVE intents, with results returning as
 * local broadcasts. Shuffle and repeat modes are saved in shared preferences and applied to both
 * the activity's playlist and the service's playlist. Context-menu actions that set a ringtone,
 * notification or alarm sound pass through write-settings and storage permission steps, with
 * pendingRequestCode and pendingItemId carrying the request across them.
 */
package com.brirenex.lguduoanggrek;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity listens to its own control buttons and to PlaylistAdapter rows; refreshList passes
 * this same instance to the adapter for context, item clicks and context menus.
 */
public class Audio550468 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.OnItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen opened through startActivityForResult.
     * onActivityResult checks for it, and it stays apart from codes 1 to 3, which go to
     * requestPermissions.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Codes 1 to 3 act both as requestPermissions request codes and as selectors in
     * setRingtoneWithPermission and onRequestPermissionsResult. There they map to RingtoneManager
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int CODE_SET_RINGTONE = 1;
    private static final int CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int CODE_SET_ALARM_SOUND = 3;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They live in a separate
     * namespace from the request codes above, so the shared value 2 does not clash.
     */
    private static final int TRACK_INFO_ID = 2;
    private static final int GET_TRACK_INFO_PROGRESS_ID = 3;

    private static boolean initialized = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * about the "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. The reference comes from
     * serviceRef.get() and can be null, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the boolean returned by bindService, so it becomes true as soon as binding is
     * requested. cacheService stays null until onServiceConnected actually runs.
     */
    private boolean cacheConnected;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The single running CacheSyncTask. syncCache cancels any earlier one before starting a new
     * task, and onStop cancels it outright.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track-info fields hold the text of the track info dialog. showTrackInfo fills them and
     * onPrepareDialog reads them. They are written to the Bundle in onSaveInstanceState and read
     * back in onCreate, so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value means a metadata request is pending.
     * It is saved as the "GettingTrackInfo" parcelable, and while it is set onCreate refuses a
     * cached playlist.
     */
    AudioItem pendingItem;
    /**
     * Handle of the running metadata task, kept so that onDestroy and the progress dialog's cancel
     * listener can cancel it.
     */
    TrackInfoLoader metadataTask;
    /**
     * isNewHtml compares an item's URI with this value; a live stream whose URI equals it gets an
     * empty result without loading. It is volatile so writes from one thread are visible to
     * others, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding through the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are present. onCreate
     * clears it, and it is cleared again after any automatic play.
     */
    private boolean reloadPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, present only while needRefreshAction is true. showRefreshAction and
     * hideRefreshAction expand or collapse its action view as a progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * Records that showRefreshAction ran before the menu existed. onCreateOptionsMenu then starts
     * the indicator, and the flag is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be refreshed by expanding; onCreateOptionsMenu removes the
     * refresh item when it is false.
     */
    private boolean needRefreshAction;
    // True while the track info dialog is shown
    boolean showingTrackInfo;
    /**
     * The list on screen. The playlist manager's broadcasts replace it, and onServiceConnected
     * replaces it with the service's instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheDownloadHolder pendingDownload;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks AppHelper for the theme id; it is later passed to getAppName for
     * share text.
     */
    int themeIndex = -1;
    /**
     * pendingRequestCode and pendingItemId carry a ringtone request across the permission dialogs
     * and screens. The value -1 means nothing is pending, and every terminal path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true after onServiceConnected. bindingInProgress is true from bindService
     * until onStop. Together they stop onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and the
     * share options item. They are all true and are not changed in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick to alternate the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so Runnables posted to it run on the UI
     * thread. The track-info callbacks rely on that.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 when none. It is used once, by
     * whichever of onServiceConnected or refreshList first sees both playlist and service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and its reference dereferenced. The result may
            // be null, so the following steps check audioService again.
            Audio550468.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio550468.this.serviceBound = true;
            Audio550468.this.updateControls();
            // When this list is paused in the service, stopBlinking starts the blinker so the time
            // label flashes.
            if ((Audio550468.this.audioService != null) && Audio550468.this.isPlayingCurrentPlaylist() && (Audio550468.this.audioService.getState() == AudioService.PlaybackState.Paused))
                Audio550468.this.stopBlinking();
            if ((Audio550468.this.playlist != null) && (Audio550468.this.audioService != null))
            {
                // The service's list is adopted only when it is non-empty and isSamePlaylist with
                // ours, so activity and service then share one object. An empty or null service
                // list receives ours instead. A non-empty different list is left alone and keeps
                // playing.
                Playlist list = Audio550468.this.audioService.getPlaylist();
                if ((list != null) && (list.size() != 0))
                {
                    if (Audio550468.this.playlist.isSamePlaylist(list))
                    {
                        Audio550468.this.playlist = list;
                        // A zero start position and no auto-resume keep the next play from
                        // resuming at an older offset.
                        Audio550468.this.audioService.startPosition = 0;
                        Audio550468.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio550468.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(list);
                    }
                }
                else
                {
                    // No service playlist
                    Audio550468.this.audioService.setPlaylist(Audio550468.this.playlist);
                    Audio550468.this.audioService.startPosition = 0;
                    Audio550468.this.audioService.setAutoResume(false);
                }
                // An auto-play request takes precedence over reloadPending, and both are cleared.
                // Unlike refreshList, this path plays without checking the service's playback
                // state.
                if (Audio550468.this.autoPlayTrack >= 0)
                {
                    Audio550468.this.playTrack(Audio550468.this.autoPlayTrack);
                    Audio550468.this.autoPlayTrack = -1;
                    Audio550468.this.reloadPending = false;
                }
                else if (Audio550468.this.reloadPending)
                {
                    Audio550468.this.playTrack(0);
                    Audio550468.this.reloadPending = false;
                }
            }
            // Update the Shuffle/Repeat mode buttons
            Audio550468.this.updateShuffleIndicator(Audio550468.this.getShuffleMode());
            Audio550468.this.updateRepeatIndicator(Audio550468.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio550468.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Audio550468.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio550468.this.cacheConnected = true;
            // The service is switched to the shared "audio_cache.dat", and the activity-specific
            // "Audio550468_cache.dat" goes to mergeAndDelete before the sync starts.
            Audio550468.this.cacheService.switchCache("audio_cache.dat");
            Audio550468.this.cacheService.mergeAndDelete("Audio550468_cache.dat");
            // syncCache does nothing until a playlist exists; refreshList calls it again once one
            // arrives.
            Audio550468.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio550468.this.cacheConnected = false;
            // A pending download holder has no meaning without the service, so it is dropped with
            // the connection.
            Audio550468.this.pendingDownload = null;
        }
    };

    // Toggles the visibility of the current time label
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is looked up lazily by setCurrentTime, so ticks before that lookup do
            // nothing.
            if (Audio550468.this.currentTimeView != null)
            {
                // The current flag is applied before it flips, so ticks alternate. Starting from
                // false, the first tick hides the label and sets true, and the second shows it and
                // sets false.
                if (Audio550468.this.blinkVisible)
                    Audio550468.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio550468.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio550468.this.blinkVisible = !Audio550468.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and time label. It reposts itself only
     * while isPlaying is true, so the loop ends on its own at pause or stop, and updateControls
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio550468.this.audioService != null)
            {
                if (Audio550468.this.seekBar != null)
                {
                    int position = Audio550468.this.audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the label falls back to "0:00".
                    if (position != -1)
                    {
                        Audio550468.this.seekBar.setProgress(position);
                        Audio550468.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        Audio550468.this.seekBar.setProgress(position);
                        Audio550468.this.setCurrentTime("0:00");
                    }
                    // Posting through the seek bar keeps the update on the UI thread, tied to that
                    // view.
                    if (Audio550468.this.audioService.isPlaying())
                        Audio550468.this.seekBar.postDelayed(Audio550468.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Yields "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventKey()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.brirenex.lguduoanggrek.R.string.Audio550468_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent is reachable only when the shared theme checker accepts "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(com.brirenex.lguduoanggrek.R.array.activity_000_classes);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage makes setAsRingtone refuse.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the list scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.brirenex.lguduoanggrek.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, then persists
     * it. After onServiceConnected adopts the service list, both writes reach the same object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        this.updateRepeatIndicator(mode);
        // Save the repeat mode so we can recreate the new playlist
        // using the current repeat mode the next time we use one
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        // Menu selections pass null, so they change the mode without a toast.
        if ((message != null) && (message.length() > 0))
            this.showToast(message);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        // Below Android 6.0 nothing is asked and the answer is true.
        boolean canWrite = true;
        // The permission was new in Android 6.0
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasTelephony()
    {
        // Telephony is assumed when no TelephonyManager is available. A device that reports
        // PHONE_TYPE_NONE counts as having none, which hides the ringtone entry and blocks
        // TYPE_RINGTONE.
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return telephony;
    }

    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // A missing key defaults to SEQUENTIAL. valueOf throws IllegalArgumentException if the
            // stored name matches no constant.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        return mode;
    }

    private Playlist.RepeatMode getStoredRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // A missing key defaults to OFF, the same way as the shuffle mode.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist, the service and SEQUENTIAL are consulted only when
     * getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = this.getStoredShuffleMode();
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: stored value, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = this.getStoredRepeatMode();
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.brirenex.lguduoanggrek.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.brirenex.lguduoanggrek.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.brirenex.lguduoanggrek.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(resId);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, then adds the URI
     * when it is shareable. For example, title "Song", artist "A", no album and year "2001" give
     * "Song (A, 2001)". An empty title falls back to the URI alone. The text is always wrapped by
     * the listening_to format, even when it is empty.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, and commas go only between present parts.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Add "(artist, album, year)"
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                        details += year;
                    title = details + ")";
                }
                if (item.hasShareableUri())
                    text = ((title.length() > 0) ? title + " " : title) + item.uri;
                else
                    text = title;
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }
        return this.getString(com.brirenex.lguduoanggrek.R.string.listening_to, text);
    }

    /**
     * Inflates the control strip, wires the buttons, sets up the list, restores saved fields, and
     * then picks how the playlist is obtained. The three paths are: build it now, ask the manager
     * to load it, or wait for a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.brirenex.lguduoanggrek.R.string.Audio550468_activity_title);
        // The stub receives the music_controls layout. With NO_ID as inflated id, the inflated
        // root keeps its own layout id.
        ViewStub stub = (ViewStub) this.findViewById(com.brirenex.lguduoanggrek.R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(com.brirenex.lguduoanggrek.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause buttons are cached because updatePlayPauseButtons toggles them often.
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(com.brirenex.lguduoanggrek.R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(com.brirenex.lguduoanggrek.R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) this.findViewById(com.brirenex.lguduoanggrek.R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) this.findViewById(com.brirenex.lguduoanggrek.R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) this.findViewById(com.brirenex.lguduoanggrek.R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) this.findViewById(com.brirenex.lguduoanggrek.R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The layout must contain R.id.recycler; later code uses recyclerView without null checks.
        this.recyclerView = (RecyclerView) this.findViewById(com.brirenex.lguduoanggrek.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1)
            this.themeIndex = AppHelper.getThemeId(this);
        boolean gettingTrackInfo = false;
        // Keys match those written in onSaveInstanceState; the track-info text is needed again if
        // the dialog is recreated.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (this.pendingItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Resolves to the private setTitle(String), which updates the track title label and
            // statusText rather than the window title.
            if (this.statusText != null)
                this.setTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // Read once per creation; the value is used when playlist and service are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.reloadPending = false;
        // When the manager is not already loading, the playlist is requested or built here.
        // Otherwise an earlier request is still running, and its broadcast will arrive once
        // onStart registers the receiver.
        if (!Audio550468_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, com.brirenex.lguduoanggrek.R.array.Audio550468_track_types, com.brirenex.lguduoanggrek.R.array.Audio550468_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                long maximumAgeMillisecs = 0;
                // Only accept a cached playlist when no track info is being shown or fetched
                if (!this.showingTrackInfo && !gettingTrackInfo)
                    maximumAgeMillisecs = 24 * 3600000;
                // The age limit is 0 while track info is shown or being fetched. Otherwise it is
                // 24 × 3,600,000 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted.
                this.loadPlaylist(maximumAgeMillisecs);
            }
            else
            {
                // Not expandable.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name and ownerClassName as in expandPlaylist(), so a list built here and one
                // built there are treated as the same playlist.
                builder.name = "Audio550468/playlist_10";
                // The four parallel resource arrays supply file, title, description and type per
                // track, so they must stay the same length and order.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, com.brirenex.lguduoanggrek.R.array.Audio550468_track_files, com.brirenex.lguduoanggrek.R.array.Audio550468_track_titles, com.brirenex.lguduoanggrek.R.array.Audio550468_track_descriptions, com.brirenex.lguduoanggrek.R.array.Audio550468_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Stored modes are applied so a fresh list starts with the user's last shuffle and
                // repeat choices.
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // Shows the list at once; refreshList also syncs the cache and may start
                // auto-play.
                this.refreshList();
            }
        }
        else
        {
            // After recreation the restored flags are kept; only a fresh start computes
            // expandability again.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, com.brirenex.lguduoanggrek.R.array.Audio550468_track_types, com.brirenex.lguduoanggrek.R.array.Audio550468_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The menu is not built yet, so this only sets startProgressWhenReady.
            if (Audio550468_PlaylistManager.isExpanding(this))
                this.showRefreshAction();
        }
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(com.brirenex.lguduoanggrek.R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();
        // -1 takes the toolbar theme's text color until onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.brirenex.lguduoanggrek.R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the item is forced into the toolbar with a share icon.
        if (!this.shareMenuEnabled)
            menu.removeItem(com.brirenex.lguduoanggrek.R.id.share);
        else
        {
            MenuItem item = menu.findItem(com.brirenex.lguduoanggrek.R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.brirenex.lguduoanggrek.R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh item is kept only for expandable playlists. A progress start deferred by
        // showRefreshAction runs now that the item exists.
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(com.brirenex.lguduoanggrek.R.id.refresh);
            if (this.startProgressWhenReady)
                this.showRefreshAction();
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(com.brirenex.lguduoanggrek.R.id.refresh);
        }
        // The base class receives the inflater and menu for its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Checks the submenu entry for the current shuffle and repeat mode each time the menu opens,
     * so it follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(com.brirenex.lguduoanggrek.R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = com.brirenex.lguduoanggrek.R.id.shuffle_mode_off;
                else
                    id = com.brirenex.lguduoanggrek.R.id.shuffle_mode_on;
                MenuItem temp = subMenu.findItem(id);
                if (temp != null)
                    temp.setChecked(true);
            }
        }
        item = menu.findItem(com.brirenex.lguduoanggrek.R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Defaults to the "off" entry if the mode matches none of the cases.
                int id = com.brirenex.lguduoanggrek.R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        id = com.brirenex.lguduoanggrek.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = com.brirenex.lguduoanggrek.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.brirenex.lguduoanggrek.R.id.repeat_mode_all;
                        break;
                }
                MenuItem temp = subMenu.findItem(id);
                if (temp != null)
                    temp.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Unhandled ones, including the shuffle entries, which never set
     * handled, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case com.brirenex.lguduoanggrek.R.id.share:
            {
                String s = "";
                // A prepared service supplies the share text from its now-playing text, leaving
                // out the no_track placeholder, plus the current item's shareable URI. It does not
                // check which playlist the service is playing.
                if ((this.audioService != null) && (this.audioService.isPrepared()))
                {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(this.getString(com.brirenex.lguduoanggrek.R.string.no_track))))
                        s = this.getString(com.brirenex.lguduoanggrek.R.string.listening_to, nowPlaying);
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri()))
                    {
                        if (s.length() > 0)
                            s += " ";
                        s += currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    s = this.buildShareText(audioItem);
                }
                String temp = s;
                if (temp.length() == 0)
                    temp = this.getString(com.brirenex.lguduoanggrek.R.string.listening_to, AppHelper.getAppName(this, this.themeIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, temp);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // This entry only shows a toast; it does not scroll the list.
            case com.brirenex.lguduoanggrek.R.id.goto_current_track:
                Toast.makeText(this, com.brirenex.lguduoanggrek.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.brirenex.lguduoanggrek.R.id.refresh:
                // The scroll position is saved before expanding so the replaced list can be
                // restored to it.
                this.saveListPosition();
                this.expandPlaylist();
                Audio550468.getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.brirenex.lguduoanggrek.R.id.stop:
                if (this.audioService != null)
                {
                    // Stopping goes through startService with the service's own stop action rather
                    // than a direct call.
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            case com.brirenex.lguduoanggrek.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.brirenex.lguduoanggrek.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.brirenex.lguduoanggrek.R.id.repeat_mode_off:
                // The repeat entries take effect only when a playlist exists; otherwise they fall
                // through to the base class.
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.brirenex.lguduoanggrek.R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.brirenex.lguduoanggrek.R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int glowColor)
    {
        // -1 means no swatch color, so the strip background is left alone.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout frame = (LinearLayout) this.findViewById(com.brirenex.lguduoanggrek.R.id.music_controls);
            if (frame != null)
                frame.setBackgroundColor(this.toolbarColor);
        }
        // The glow color becomes the active control color; -1 there falls back to the theme.
        this.applyThemeColors(glowColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog is showing. Otherwise the saved value is
        // the one from the last time it was captured.
        if (showingTrackInfo && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Saved fields are restored in onCreate, so nothing more happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(com.brirenex.lguduoanggrek.R.layout.audio_main);
    }

    /**
     * The content banner is loaded again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(com.brirenex.lguduoanggrek.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled with interruption so it does not deliver a result to a
        // destroyed activity. The service connection itself is released in onStop.
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change hand-off; onPause resets it.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back from the stopped state, an expanded list is expanded again and a saved one
        // is reloaded with the one-day limit. Other statuses leave the current list.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio550468_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                this.loadPlaylist(24 * 3600000);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to Local Service
        if ((!this.serviceBound) && (!this.bindingInProgress))
        {
            this.bindingInProgress = true;
            Intent intent = new Intent("com.brirenex.lguduoanggrek.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the download state of the playlist's items.
        if (!this.cacheConnected)
            this.cacheConnected = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered with LocalBroadcastManager, so only broadcasts from inside this
        // app's process arrive. onStop removes each one and resets its field to null.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }
        // Before the service connects this shows the idle state; onServiceConnected calls it
        // again.
        this.updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is loading, expanding or saving, so a job in
        // progress is not overwritten.
        if (this.playlistExpandable)
        {
            // Save the playlist, but only if the manager isn't busy
            if (!Audio550468_PlaylistManager.isBusy(this))
                this.savePlaylist();
        }
        // The cache task is cancelled before the cache service is unbound, so the loop's
        // isCancelled checks end it.
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheConnected)
        {
            this.unbindService(this.cacheConnection);
            this.cacheConnected = false;
            this.cacheService = null;
        }
        // A bound or pending connection is unbound. Both flags are cleared so the next onStart
        // binds again.
        if (this.serviceBound || this.bindingInProgress)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped here. setTitle and updateControls look them up again the
        // next time they are needed.
        this.titleView = null;
        this.seekBar = null;
        // Also clears startProgressWhenReady, so a restarted activity does not show stale
        // progress.
        this.hideRefreshAction();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Each pause stores the first fully visible row, the player state and the current track
        // index.
        this.saveListPosition();
        this.retainedForConfigChange = false;
    }

    /**
     * Runs each time a managed dialog is shown. For TRACK_INFO_ID it fills the retained view from
     * the track-info fields. For GET_TRACK_INFO_PROGRESS_ID it starts the fetch whose result later
     * opens TRACK_INFO_ID.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        TextView titleTextView = null;
        View labelHeading = null;
        View labelDivider = null;
        TextView labelView;
        switch (id)
        {
            case TRACK_INFO_ID:
                // trackInfoView comes from onCreateDialog, and showingTrackInfo says the dialog is
                // meant to be open.
                if (this.showingTrackInfo && (this.trackInfoView != null))
                {
                    titleTextView = (TextView) this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.title_text);
                    if (titleTextView != null)
                    {
                        String s = this.trackInfoTitle;
                        if ((s == null) || (s.length() == 0))
                            s = this.getString(com.brirenex.lguduoanggrek.R.string.track_has_no_title);
                        titleTextView.setText(s);
                    }
                    // Artist
                    labelHeading = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.artist_heading);
                    labelDivider = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.artist_line);
                    labelView = (TextView) this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.artist_text);
                    // Each section's heading, divider and text are shown only when its text is
                    // non-empty and are otherwise GONE, so empty sections take no space.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                    {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.VISIBLE);
                        if (labelDivider != null)
                            labelDivider.setVisibility(View.VISIBLE);
                        if (labelView != null)
                        {
                            labelView.setText(this.trackInfoArtist);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.GONE);
                        if (labelDivider != null)
                            labelDivider.setVisibility(View.GONE);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                    }
                    // Album
                    labelHeading = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.album_heading);
                    labelDivider = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.album_line);
                    labelView = (TextView) this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                    {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.VISIBLE);
                        if (labelDivider != null)
                            labelDivider.setVisibility(View.VISIBLE);
                        if (labelView != null)
                        {
                            labelView.setText(this.trackInfoAlbum);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.GONE);
                        if (labelDivider != null)
                            labelDivider.setVisibility(View.GONE);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                    }
                    // Year of release
                    labelHeading = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.year_heading);
                    labelDivider = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.year_line);
                    labelView = (TextView) this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                    {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.VISIBLE);
                        if (labelDivider != null)
                            labelDivider.setVisibility(View.VISIBLE);
                        if (labelView != null)
                        {
                            labelView.setText(this.trackInfoYear);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.GONE);
                        if (labelDivider != null)
                            labelDivider.setVisibility(View.GONE);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                    }
                    // Shoutcast information
                    labelHeading = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.shoutcast_heading);
                    labelDivider = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.shoutcast_line);
                    labelView = (TextView) this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                    {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.VISIBLE);
                        if (labelDivider != null)
                            labelDivider.setVisibility(View.VISIBLE);
                        if (labelView != null)
                        {
                            labelView.setText(this.trackInfoShoutcast);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.GONE);
                        if (labelDivider != null)
                            labelDivider.setVisibility(View.GONE);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                    }
                    // Description
                    labelHeading = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.description_heading);
                    labelDivider = this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.description_line);
                    labelView = (TextView) this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                    {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.VISIBLE);
                        if (labelDivider != null)
                            labelDivider.setVisibility(View.VISIBLE);
                        if (labelView != null)
                        {
                            labelView.setText(this.trackInfoDescription);
                            labelView.setVisibility(View.VISIBLE);
                            // The scroll is restored through post so it runs after layout, when
                            // the content height is known; this happens only when a description is
                            // present.
                            final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(com.brirenex.lguduoanggrek.R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, Audio550468.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (labelHeading != null)
                            labelHeading.setVisibility(View.GONE);
                        if (labelDivider != null)
                            labelDivider.setVisibility(View.GONE);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_TRACK_INFO_PROGRESS_ID:
                // The item is read from pendingItem; onContextItemSelected sets it just before
                // showDialog.
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream is loaded with AudioLoader only when its URI differs from
                        // lastBadHtml. Otherwise the dialog opens at once with
                        // AudioResult.empty().
                        if (this.isNewHtml(item.uri))
                        {
                            this.pendingItem = item;
                            AudioLoader streamLoader = new AudioLoader(new ItemLoadListener(this, item));
                            this.metadataTask = streamLoader;
                            streamLoader.execute(new String[]{item.uri});
                            break;
                        }
                        this.showTrackInfo(item, AudioResult.empty());
                        break;
                    }
                    this.pendingItem = item;
                    // Both file loaders report through the same listener, which leads back to
                    // showTrackInfo for this item.
                    TrackInfoListener listener = new TrackInfoLoadedHandler(this, item);
                    // Assets are opened through the asset manager; anything else is read by URI
                    // with StreamMetadataTask.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetLoader = new AssetMetadataTask(listener);
                        this.metadataTask = assetLoader;
                        try
                        {
                            String uri = item.uri;
                            // The playlist folder is prefixed when it is non-empty. For example,
                            // folder "music" and URI "a.mp3" give "music/a.mp3", while a null or
                            // empty folder leaves "a.mp3".
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            // openFd fails with IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // On failure the task and pending item are cleared, and a fallback
                            // task is posted instead of showing metadata.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                        break;
                    }
                    StreamMetadataTask fileLoader = new StreamMetadataTask(listener);
                    this.metadataTask = fileLoader;
                    fileLoader.execute(new String[]{item.uri});
                    break;
                }
                // No pending item: the progress dialog is removed and a toast tells why.
                if (this.handler != null)
                {
                    // The error task is posted instead of run inline, so it runs after
                    // onPrepareDialog returns.
                    this.handler.post(new TrackInfoErrorTask(this));
                }
                break;
        }
    }

    /**
     * The Activity keeps each created dialog until removeDialog. The track info view is inflated
     * once here and kept in trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_ID:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.brirenex.lguduoanggrek.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so onSaveInstanceState stops
                        // recording the dialog as open.
                        Audio550468.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio550468.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_PROGRESS_ID:
                // An indeterminate spinner; back cancels it through the listener below.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(com.brirenex.lguduoanggrek.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the task, if ever it was started
                        if (Audio550468.this.metadataTask != null)
                        {
                            Audio550468.this.metadataTask.cancel(true);
                            Audio550468.this.metadataTask = null;
                            Audio550468.this.pendingItem = null;
                            // Removing the dialog makes the next showDialog recreate it and run
                            // onPrepareDialog with a fresh fetch.
                            Audio550468.this.removeDialog(GET_TRACK_INFO_PROGRESS_ID);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted; the permission is checked again through canWriteSettings.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION)
        {
            // If the user has allowed this permission, the pending item can be used to retry
            if (this.canWriteSettings())
            {
                // A granted permission resumes the saved request with its code and row index.
                if ((this.pendingRequestCode != -1) && (this.pendingItemId != -1))
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemId);
            }
            else
            {
                // The user denied the permission.
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands this activity's playlist to the service, even if another list was
            // playing, and starts the current index, or 0 without a playlist.
            if (id == com.brirenex.lguduoanggrek.R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio550468.getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == com.brirenex.lguduoanggrek.R.id.pause)
            {
                if (this.audioService != null)
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            else if (id == com.brirenex.lguduoanggrek.R.id.stop)
            {
                if (this.audioService != null)
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            else if (id == com.brirenex.lguduoanggrek.R.id.prev)
            {
                // While the service plays this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn.
                if (this.isPlayingCurrentPlaylist())
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, com.brirenex.lguduoanggrek.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == com.brirenex.lguduoanggrek.R.id.next)
            {
                // Same split as the previous button, using the service's next action or a MANUAL
                // advance of the local list.
                if (this.isPlayingCurrentPlaylist())
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, com.brirenex.lguduoanggrek.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == com.brirenex.lguduoanggrek.R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.brirenex.lguduoanggrek.R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.brirenex.lguduoanggrek.R.string.audio_shuffle_is_off));
            }
            else if (id == com.brirenex.lguduoanggrek.R.id.indicator_repeat)
            {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (this.getRepeatMode())
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.brirenex.lguduoanggrek.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.brirenex.lguduoanggrek.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.brirenex.lguduoanggrek.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        this.playTrack(position);
        Audio550468.getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected reads both back. The track info entry (group 6) appears only for a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((this.playlist != null) && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.brirenex.lguduoanggrek.R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(com.brirenex.lguduoanggrek.R.string.audio_context_menu_title);
            if (this.ringtoneEnabled && this.hasTelephony())
                menu.add(1, position, 0, com.brirenex.lguduoanggrek.R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, position, 0, com.brirenex.lguduoanggrek.R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, position, 0, com.brirenex.lguduoanggrek.R.string.audio_context_menu_alarm_sound);
            if (this.shareContextEnabled)
                menu.add(4, position, 0, com.brirenex.lguduoanggrek.R.string.audio_context_menu_share);
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast gets the new text.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Saves the request, then asks for confirmation. OK opens ACTION_MANAGE_WRITE_SETTINGS for
     * this package, and the answer returns to onActivityResult as code 50. Cancel or back clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        String message = this.getString(com.brirenex.lguduoanggrek.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the permission screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirenex.lguduoanggrek"));
                        Audio550468.this.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio550468.this.pendingRequestCode = -1;
                        Audio550468.this.pendingItemId = -1;
                        break;
                }
            }
        };
        Audio550468.this.showConfirmDialog(message, clickListener, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio550468.this.pendingRequestCode = -1;
                Audio550468.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Second gate after write settings: the WRITE_EXTERNAL_STORAGE runtime permission. With it
     * granted, setAsRingtone runs at once and the pending request is cleared. Otherwise a
     * rationale dialog or a direct request follows, using the ringtone code as request code so
     * onRequestPermissionsResult can tell the types apart.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need to write to the external storage
                String message = this.getString(com.brirenex.lguduoanggrek.R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was set at the start of this method, so it
                                // equals requestCode here.
                                ActivityCompat.requestPermissions(Audio550468.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio550468.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio550468.this.pendingRequestCode = -1;
                                Audio550468.this.pendingItemId = -1;
                                break;
                        }
                    }
                };
                Audio550468.this.showConfirmDialog(message, clickListener, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio550468.this.pendingRequestCode = -1;
                        Audio550468.this.pendingItemId = -1;
                    }
                });
            }
            else
            {
                // We do not need to explain anything, just request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // We already have the permission. We can set the selected
            // ringtone/notification sound/alarm sound
            switch (requestCode)
            {
                case CODE_SET_RINGTONE:
                    this.setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CODE_SET_NOTIFICATION_SOUND:
                    this.setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CODE_SET_ALARM_SOUND:
                    this.setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * An empty grantResults array, as from an interrupted request, counts as denied. Both pending
     * fields are cleared in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CODE_SET_RINGTONE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * -1 selects the toolbar theme's text color as the active color. The inactive color is the
     * theme's secondary color derived from it, or the active color when no toolbar_theme attribute
     * exists. Shuffle and repeat start out inactive, and their indicator methods recolor them for
     * the current mode.
     */
    private void applyThemeColors(int smartColor)
    {
        if (smartColor == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, com.brirenex.lguduoanggrek.R.attr.toolbar_theme);
            if (themeResId != 0)
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        else
            this.activeColor = smartColor;
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, com.brirenex.lguduoanggrek.R.attr.toolbar_theme);
        if (themeResId != 0)
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        ImageView icon;
        icon = (ImageView) this.findViewById(com.brirenex.lguduoanggrek.R.id.play);
        if (icon != null)
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) this.findViewById(com.brirenex.lguduoanggrek.R.id.pause);
        if (icon != null)
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView label = (TextView) this.findViewById(com.brirenex.lguduoanggrek.R.id.track_title);
        if (label != null)
            label.setTextColor(this.activeColor);
        label = (TextView) this.findViewById(com.brirenex.lguduoanggrek.R.id.time_current);
        if (label != null)
            label.setTextColor(this.activeColor);
        icon = (ImageView) this.findViewById(com.brirenex.lguduoanggrek.R.id.prev);
        if (icon != null)
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) this.findViewById(com.brirenex.lguduoanggrek.R.id.next);
        if (icon != null)
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) this.findViewById(com.brirenex.lguduoanggrek.R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) this.findViewById(com.brirenex.lguduoanggrek.R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        label = (TextView) this.findViewById(com.brirenex.lguduoanggrek.R.id.time_total);
        if (label != null)
            label.setTextColor(this.activeColor);
    }

    /**
     * Does not call the base method, so any leave-hint handling in parent classes is skipped.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Applies playback broadcasts to the controls. Every action is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Audio550468.this.isPlayingCurrentPlaylist())
                return;
            if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE");
                intent.getIntExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing resets the seek bar and time, shows the pause button and stops the
                    // blinker with the label visible.
                    case Preparing:
                        if (Audio550468.this.audioService != null)
                            Audio550468.this.setTitle(Audio550468.this.audioService.getNowPlayingText());
                        Audio550468.this.updatePlayPauseButtons(true);
                        Audio550468.this.startBlinking();
                        if (Audio550468.this.seekBar != null)
                            Audio550468.this.seekBar.setProgress(0);
                        Audio550468.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears it.
                        if (Audio550468.this.seekBar == null)
                            Audio550468.this.seekBar = (SeekBar) Audio550468.this.findViewById(com.brirenex.lguduoanggrek.R.id.seekbar);
                        if (Audio550468.this.seekBar != null)
                            Audio550468.this.seekBar.setProgress(0);
                        Audio550468.this.setCurrentTime("0:00");
                        Audio550468.this.updatePlayPauseButtons(false);
                        Audio550468.this.startBlinking();
                        // The title is cleared unless it already shows the no_track text.
                        if ((Audio550468.this.statusText != null) && (!Audio550468.this.statusText.equals(Audio550468.this.getString(com.brirenex.lguduoanggrek.R.string.no_track))))
                            Audio550468.this.setTitle("");
                        break;
                    case Playing:
                        Audio550468.this.updateControls();
                        Audio550468.this.updatePlayPauseButtons(true);
                        Audio550468.this.startBlinking();
                        break;
                    case Paused:
                        Audio550468.this.updatePlayPauseButtons(false);
                        Audio550468.this.stopBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing or paused marker follows.
                RecyclerView.Adapter adapter = Audio550468.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio550468.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);
                    Audio550468.this.seekBar.setProgress(seekPosition);
                    Audio550468.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. While stopped, any other title except
                // no_track is replaced with an empty string.
                String s = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");
                if ((s == null) || (s.length() == 0))
                    s = Audio550468.this.getString(com.brirenex.lguduoanggrek.R.string.no_track);
                else if ((Audio550468.this.audioService != null) && (Audio550468.this.audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    // The player is stopped; display the appropriate text
                    if ((Audio550468.this.statusText != null) && (!Audio550468.this.statusText.equals(Audio550468.this.getString(com.brirenex.lguduoanggrek.R.string.no_track))))
                        s = "";
                }
                Audio550468.this.setTitle(s);
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if (errorMessage != null)
                    Audio550468.this.setTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Stores the text in statusText, which is saved and compared against no_track elsewhere, and
     * writes it to the track title label. The window title is left alone.
     */
    private void setTitle(String title)
    {
        this.statusText = title;
        if (this.titleView == null)
            this.titleView = (TextView) this.findViewById(com.brirenex.lguduoanggrek.R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(title);
    }

    /**
     * The label is found lazily and then cached, and the blinker relies on this cached field.
     */
    private void setCurrentTime(String time)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(com.brirenex.lguduoanggrek.R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(com.brirenex.lguduoanggrek.R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state. It reads the activity's fields from a background thread and returns whether
     * anything changed, so onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio550468 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object param)
        {
            Boolean result = (Boolean) param;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!this.isCancelled() && result && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // A local copy of cacheService keeps the loop using one instance even if onStop clears
            // the field.
            AudioCacheService cacheService = this.activity.cacheService;
            if ((this.activity.playlist != null) && (cacheService != null))
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean inPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // An empty placeholder is used when the service plays another list, so
                    // isSameAsSame comparisons can still run without a null item.
                    AudioItem currentMediaItem = AudioItem.empty();
                    if (inPlaylist)
                        currentMediaItem = this.activity.audioService.getCurrentItem();
                    int playlistSize = this.activity.playlist.size();
                    int i = 0;
                    // isCancelled is checked before each item so cancellation ends a long playlist
                    // scan early.
                    while ((i < playlistSize) && !this.isCancelled())
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean playing = item.isSameAs(currentMediaItem);
                            if (cacheService.containsItem(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A cached flag is kept only if caching is enabled and the named
                                // file exists. For example, a flagged item whose file was deleted
                                // gets its flag cleared.
                                if (cacheItem.cached)
                                {
                                    boolean itemExists = cacheEnabled && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!itemExists)
                                    {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean itemExists = cacheEnabled && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (itemExists)
                                        cacheService.setItemFlag(url, true);
                                    else
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // The state comes from the item read before the updates above, so
                                // an item just reset still takes its previous state here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading if they
                                // are downloadable and not live streams.
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.downloadFile(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!inPlaylist || !playing)
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (inPlaylist && playing)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
                else
                {
                    // No audioService
                    int playlistSize = this.activity.playlist.size();
                    int i = 0;
                    while ((i < playlistSize) && !this.isCancelled())
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (cacheService.containsItem(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean itemExists = cacheEnabled && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!itemExists)
                                        cacheService.setItemFlag(url, false);
                                    else
                                    {
                                        i++;
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean itemExists = cacheEnabled && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (itemExists)
                                        cacheService.setItemFlag(url, true);
                                    else
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    i++;
                                    continue;
                                }
                                changed = true;
                            }
                        }
                        i++;
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Starts the cache sync task once both the cache service and the playlist are there.
     */
    private void syncCache()
    {
        // Both the service and a playlist are required. Each run gets a new task because an
        // AsyncTask executes only once, and the previous one is cancelled first.
        if ((this.cacheService != null) && (this.playlist != null))
        {
            if (this.cacheTask != null)
                this.cacheTask.cancel(true);
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    private void updateControls()
    {
        // The seek bar is looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) this.findViewById(com.brirenex.lguduoanggrek.R.id.seekbar);
        if (this.seekBar != null)
        {
            // The full controls show only while the service plays this list; otherwise everything
            // shows an idle state.
            if ((this.audioService != null) && (this.isPlayingCurrentPlaylist()))
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    // Duration sets the seek bar range, so positions from the service map straight
                    // onto progress.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when it is missing or still shows
                    // no_track, so an error message or blank title set by broadcasts stays.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(com.brirenex.lguduoanggrek.R.string.no_track))))
                        this.setTitle(this.audioService.getNowPlayingText());
                    int seekPosition = this.audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    if (duration != -1)
                        this.setTotalTime(TimeFormatter.format(duration));
                    else
                        this.setTotalTime("0:00");
                    // Starts the once-a-second progress loop only while playing.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while this
                // list is still the service's list when the drag happens.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ((fromUser) && (Audio550468.this.audioService != null))
                        {
                            if (Audio550468.this.isPlayingCurrentPlaylist())
                                Audio550468.this.audioService.seekTo(progress);
                            Audio550468.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The buttons show pause while playing and play otherwise.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                // With nothing of this list playing, all controls show an idle state and the time
                // label stays still.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTitle(this.getString(com.brirenex.lguduoanggrek.R.string.no_track));
                // Stops the blinker and forces the time label visible in the idle state.
                this.startBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Compares only which playlist the service holds, not whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playingCurrentPlaylist = (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
        return playingCurrentPlaylist;
    }

    private void updatePlayPauseButtons(boolean play)
    {
        // The play state counts only when this list is the service's list, so the play button
        // shows while another list plays. Exactly one of the two buttons is visible afterwards.
        play = play && this.isPlayingCurrentPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(com.brirenex.lguduoanggrek.R.id.play);
        if (this.playButton != null)
        {
            if (play)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(com.brirenex.lguduoanggrek.R.id.pause);
        if (this.pauseButton != null)
        {
            if (play)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePlaylist()
    {
        // The playlist is passed through the manager's static current-playlist slot, and the
        // intent carries only the file name.
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.action.SAVE", null, this, Audio550468_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550468_playlist.json");
        Audio550468_PlaylistManager.setCurrentPlaylist(Audio550468.this.playlist);
        this.startService(intent);
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.action.LOAD", null, this, Audio550468_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550468_playlist.json");
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; an age limit of 0
        // requests a fresh build.
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void expandPlaylist()
    {
        // An empty playlist carrying the name, modes and owner goes into the manager's slot. The
        // resource array ids travel as extras for the manager to expand, and SAVE_AFTER_EXPANDING
        // makes it store the result. The answer is PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio550468_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio550468/playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio550468_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID", com.brirenex.lguduoanggrek.R.array.Audio550468_track_files);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID", com.brirenex.lguduoanggrek.R.array.Audio550468_track_titles);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.brirenex.lguduoanggrek.R.array.Audio550468_track_descriptions);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.brirenex.lguduoanggrek.R.array.Audio550468_track_types);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550468_playlist.json");
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The progress indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        this.showRefreshAction();
    }

    private void showRefreshAction()
    {
        boolean pending;
        // Without a menu item yet, the request is only recorded for onCreateOptionsMenu.
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        else
            pending = true;
        // Remember to start the progress once the menu item exists
        this.startProgressWhenReady = pending;
    }

    private void hideRefreshAction()
    {
        if (this.refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        this.startProgressWhenReady = false;
    }

    // Brings the given playlist in line with the one held by the audio service, then hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Needs both the service and the new list. A service list that isEqual to the current
        // playlist leaves the index alone; only the player state is copied.
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist list = this.audioService.getPlaylist();
            if (list != null)
            {
                Playlist.sync();
                if (!list.isEqual(this.playlist))
                {
                    // If the service plays a different playlist, nothing is handed over and the
                    // service keeps its list.
                    if (!list.isSamePlaylist(newPlaylist))
                        return;
                    // The service list's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by URI. For example, index 3 with a matching item gives
                    // the new list index 3; a result of -1 leaves the new list's index unchanged.
                    int listIndex = list.getCurrentIndex();
                    if ((listIndex == -1) || (!AudioItem.areSame(list.getItem(listIndex), this.audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            listIndex = newPlaylist.indexOf(currentItem);
                            if (listIndex == -1)
                                listIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            listIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(listIndex))
                        newPlaylist.setCurrentIndex(listIndex);
                }
                // The service's player state is copied so the rows can show it.
                newPlaylist.playerState = this.audioService.getState();
            }
            // A null service list also reaches here, so the new list is handed over directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Handles the playlist manager's replies; the manager's static current playlist is the result
     * in every case.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced, so it compares the service list with
                // the old playlist. It is also true when the service has no list.
                boolean samePlaylist = (Audio550468.this.audioService != null) && ((Audio550468.this.audioService.getPlaylist() == null) || (Audio550468.this.audioService.getPlaylist().isSamePlaylist(Audio550468.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio550468.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio550468.this.getShuffleMode();
                Playlist currentPlaylist = Audio550468_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    Audio550468.this.playlist = currentPlaylist;
                    // The stored modes override whatever the loaded file held.
                    Audio550468.this.playlist.repeatMode = repeatMode;
                    Audio550468.this.playlist.shuffleMode = shuffleMode;
                    Audio550468.this.syncWithServicePlaylist(Audio550468.this.playlist);
                    Audio550468.this.refreshList();
                    Audio550468.this.updateModeIndicators();
                    // The list is saved again right after loading, with the reapplied modes.
                    Audio550468.this.savePlaylist();
                    if (samePlaylist)
                    {
                        Audio550468.this.audioService.setPlaylist(Audio550468.this.playlist);
                        Audio550468.this.audioService.startPosition = 0;
                    }
                    Audio550468.this.updateControls();
                    // When this list is paused in the service, the time label starts blinking.
                    if ((Audio550468.this.audioService != null) && Audio550468.this.isPlayingCurrentPlaylist() && (Audio550468.this.audioService.getState() == AudioService.PlaybackState.Paused))
                        Audio550468.this.stopBlinking();
                }
            }
            else if ("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Load the playlist from resources, then save it
                Audio550468.this.expandPlaylist();
            }
            else if ("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, without saving, since the expand request already asked the
                // manager to save.
                boolean sameList = (Audio550468.this.audioService != null) && ((Audio550468.this.audioService.getPlaylist() == null) || (Audio550468.this.audioService.getPlaylist().isSamePlaylist(Audio550468.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio550468.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio550468.this.getShuffleMode();
                Playlist playlist = Audio550468_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio550468.this.playlist = playlist;
                    Audio550468.this.playlist.repeatMode = repeatMode;
                    Audio550468.this.playlist.shuffleMode = shuffleMode;
                    Audio550468.this.syncWithServicePlaylist(Audio550468.this.playlist);
                    Audio550468.this.refreshList();
                    Audio550468.this.updateModeIndicators();
                    if (sameList)
                    {
                        Audio550468.this.audioService.setPlaylist(Audio550468.this.playlist);
                        Audio550468.this.audioService.startPosition = 0;
                    }
                }
                // The indicator is hidden even when the manager returned no playlist.
                Audio550468.this.hideRefreshAction();
            }
            else if ("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.brirenex.lguduoanggrek.Audio550468.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
                    // indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Audio550468.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int itemId, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem selectedItem = null;
            if (this.playlist != null)
            {
                // An out-of-range row leaves selectedItem null and ends in the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(itemId))
                    selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        String text = this.getString(com.brirenex.lguduoanggrek.R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, com.brirenex.lguduoanggrek.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, com.brirenex.lguduoanggrek.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, com.brirenex.lguduoanggrek.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // External storage is not ready.
            String text = this.getString(com.brirenex.lguduoanggrek.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both result actions are accepted but change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Called for the Preparing, Stopped and Playing states and for the idle controls.
     */
    private void startBlinking()
    {
        if (this.blinker != null)
        {
            if (this.currentTimeView != null)
            {
                // Blinking stops only once the time label has been found, and the label is forced
                // visible at that moment.
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the blinker; it is used only when this playlist is paused in the service.
     */
    private void stopBlinking()
    {
        if (this.blinker != null)
            this.blinker.start();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
     * position and starts a cache sync, and may start a queued auto-play.
     */
    private void refreshList()
    {
        if (this.recyclerView == null)
            return;

        // The adapter receives this activity as context, item-click listener and context-menu
        // listener, plus the row layout.
        if (this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.brirenex.lguduoanggrek.R.layout.audio_list_row_audio550468));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        this.restoreListPosition();
        this.syncCache();
        if ((this.playlist != null) && (this.audioService != null))
        {
            if (this.autoPlayTrack >= 0)
            {
                // For example, with autoPlayTrack 2 and the service stopped, track 2 plays; if the
                // service is paused on this same list, nothing plays. The request is cleared
                // either way.
                boolean isSameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or paused on a different
                // list, so a track paused on this list is not restarted.
                if (this.audioService.isStopped() || ((this.audioService.isPaused() && !isSameAsService)))
                    this.playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
                this.reloadPending = false;
            }
            else if (this.reloadPending)
            {
                // Same condition as auto-play, but starting from track 0.
                boolean isSameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || ((this.audioService.isPaused() && !isSameAsService)))
                    this.playTrack(0);
                this.reloadPending = false;
            }
        }
    }

    /**
     * The menu item's id is the row position and its group id is the action. An id of -1, or an
     * unknown group, goes to the base class; every handled group returns true even when its
     * conditions stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            String text = null;
            switch (item.getGroupId())
            {
                // Groups 1 to 3 first need write-settings access. With it they go straight to the
                // storage check; without it the user is asked to allow it.
                case 1:
                    if (this.ringtoneEnabled)
                    {
                        if (this.canWriteSettings())
                            this.setRingtoneWithPermission(CODE_SET_RINGTONE, itemId);
                        else
                            this.requestWriteSettingsPermission(CODE_SET_RINGTONE, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled)
                    {
                        if (this.canWriteSettings())
                            this.setRingtoneWithPermission(CODE_SET_NOTIFICATION_SOUND, itemId);
                        else
                            this.requestWriteSettingsPermission(CODE_SET_NOTIFICATION_SOUND, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled)
                    {
                        if (this.canWriteSettings())
                            this.setRingtoneWithPermission(CODE_SET_ALARM_SOUND, itemId);
                        else
                            this.requestWriteSettingsPermission(CODE_SET_ALARM_SOUND, itemId);
                    }
                    break;
                // Shares the row's text built by buildShareText; a missing item or playlist gives
                // an error toast instead.
                case 4:
                    if (this.shareContextEnabled)
                    {
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null)
                            {
                                text = this.buildShareText(selectedItem);
                                if (text.length() == 0)
                                    text = this.getString(com.brirenex.lguduoanggrek.R.string.listening_to, AppHelper.getAppName(this, this.themeIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                text = this.getString(com.brirenex.lguduoanggrek.R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            text = this.getString(com.brirenex.lguduoanggrek.R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // fetch.
                case 6:// get track info
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            this.pendingItem = selectedItem;
                            this.showDialog(GET_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;
                // Downloads the row and then plays it. The play PendingIntent carries the track
                // index, playlist id, manager action prefix, title, and a second PendingIntent
                // that reloads the playlist file. Each PendingIntent gets a fresh IdGenerator
                // request code so it stays distinct from earlier ones.
                case 11: // Download and play from cache
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && !selectedItem.type.isLiveStream())
                        {
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = selectedItem.title;
                            Intent actionIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.PLAY", null, this, AudioService.class);
                            actionIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", itemId);
                            actionIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                actionIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", currentPlaylist.id);
                            actionIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX", Audio550468_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                                actionIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", title);

                            // Reload the playlist once the download has finished
                            Intent playlistLoadIntent = Audio550468_PlaylistManager.createLoadIntent(this, "Audio550468_playlist.json");
                            actionIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
                            if (playIntent != null)
                            {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // reaches the service by startService.
                                if (this.cacheService != null)
                                {
                                    this.cacheService.download(selectedItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(downloadIntent);
                                }
                                Audio550468.getEventKey();
                                this.getActivityTitleForAnalytics();
                            }
                            else
                            {
                                text = this.getString(com.brirenex.lguduoanggrek.R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playback, through the bound service or a DOWNLOAD intent with
                // AUTOPLAY false; live streams and non-downloadable items are skipped.
                case 12:// download only
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && !selectedItem.type.isLiveStream())
                        {
                            Intent actionIntent = null;
                            if (this.cacheService == null)
                            {
                                actionIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", selectedItem.uri);
                                actionIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", false);
                                this.startService(actionIntent);
                            }
                            else
                                this.cacheService.downloadFile(selectedItem.uri);
                        }
                    }
                    break;
                case 13:
                    // Cancel the download
                    if ((this.playlist != null) && (this.cacheService != null))
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null)
                            this.cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    Audio550468.getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause applies only when the row is the current track of the list the service
                    // holds.
                    if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    // Stop applies under the same condition as pause.
                    if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:// reset position
                    // For the current track the service seeks to 0 and the cached position is set
                    // to 0. For any other row only the cached position is reset, which needs the
                    // cache service. The list is redrawn when either happened.
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean refresh = false;
                        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(itemId))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null)
                                this.cacheService.setItemValue(this.playlist.getUri(itemId), 0);
                            refresh = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setItemValue(this.playlist.getUri(itemId), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:// delete cache
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            // Deletes through the bound service, or with a DELETE intent when it
                            // is not bound.
                            Intent actionIntent = null;
                            if (this.cacheService == null)
                            {
                                actionIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", selectedItem.uri);
                                this.startService(actionIntent);
                            }
                            else
                                this.cacheService.deleteCache(selectedItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the index first, then takes the item from the adapter. Nothing is sent without an
     * adapter item and a service. The play intent carries the position, and the title view is
     * dropped so it is found again.
     */
    private void playTrack(int position)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
            selectedItem = (AudioItem) adapter.getItem(position);
        if ((selectedItem != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.titleView = null;
            // An unbound activity binds with the same intent and lets onServiceConnected finish
            // setup; a bound one refreshes the controls now.
            if (!this.serviceBound)
            {
                this.bindingInProgress = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateControls();
            }
        }
    }

    /**
     * The task fields are cleared at once, possibly off the UI thread. The dialog work is posted
     * to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result)
    {
        this.metadataTask = null;
        this.pendingItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String status;
                    Audio550468.this.removeDialog(GET_TRACK_INFO_PROGRESS_ID);
                    // The result is compared by reference with AudioResult.empty(). With a song
                    // title, the dialog title becomes the item title, two line breaks, then the
                    // song title.
                    if ((result != null) && (result != AudioResult.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            Audio550468.this.trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        else
                            Audio550468.this.trackInfoTitle = item.title;
                        // Status reads online when result.status is non-zero, followed by lines
                        // for current and unique listeners, peak, maximum and bitrate.
                        status = Audio550468.this.getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + Audio550468.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + Audio550468.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + Audio550468.this.getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + Audio550468.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        Audio550468.this.trackInfoTitle = item.title;
                        status = "";
                    }
                    Audio550468.this.trackInfoShoutcast = status;
                    // Artist, album and year are blanked so onPrepareDialog hides their sections.
                    Audio550468.this.trackInfoArtist = "";
                    Audio550468.this.trackInfoAlbum = "";
                    Audio550468.this.trackInfoYear = "";
                    Audio550468.this.trackInfoDescription = item.description;
                    Audio550468.this.trackInfoScrollY = 0;
                    Audio550468.this.showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields just set into the
                    // view.
                    Audio550468.this.showDialog(TRACK_INFO_ID);
                    Audio550468.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only tints the existing icon active. Every other mode restores the shuffle drawable
     * and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) this.findViewById(com.brirenex.lguduoanggrek.R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(com.brirenex.lguduoanggrek.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(com.brirenex.lguduoanggrek.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
     * drawable, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView icon = (ImageView) this.findViewById(com.brirenex.lguduoanggrek.R.id.indicator_repeat);
        if (icon != null)
        {
            switch (mode)
            {
                case OFF:
                    icon.setImageDrawable(this.getResources().getDrawable(com.brirenex.lguduoanggrek.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(this.getResources().getDrawable(com.brirenex.lguduoanggrek.R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(this.getResources().getDrawable(com.brirenex.lguduoanggrek.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, com.brirenex.lguduoanggrek.R.attr.colorPrimary));
                    icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(this.getResources().getDrawable(com.brirenex.lguduoanggrek.R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The local list gets the mode and is shuffled when the mode is SHUFFLE.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        // Update the service playlist too
        Playlist playlist = null;
        if (this.audioService != null)
            playlist = this.audioService.getPlaylist();
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only if its order differs from the local list.
                // After onServiceConnected both are one object, so hasSameOrder holds and the list
                // is not shuffled twice.
                boolean shuffle = true;
                if (this.playlist != null)
                    shuffle = !playlist.hasSameOrder(this.playlist);
                if (shuffle)
                    playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        // Save the shuffle mode so we can recreate the new playlist
        // using the current shuffle mode the next time we use one
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, which getStoredShuffleMode reads back and which
                // takes precedence when a new list is built.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            this.showToast(message);
    }

    /**
     * Scrolls to the row stored by saveListPosition, or the top when none was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible. When a playlist
     * exists it also stores the player state and current index.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && (!html.equals(Audio550468.this.lastBadHtml));
    }
}
