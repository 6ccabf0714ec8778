/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending action intents to a bound AudioService. The playlist is
 * either built at once from four resource arrays or loaded and expanded by
 * Audio550464_PlaylistManager, which hands it back through its static current playlist plus a
 * local broadcast handled by PlaylistManagerReceiver. onStart binds the player and cache services
 * and registers three local receivers, and onStop undoes each step. CacheSyncTask reconciles each
 * item's cache state off the main thread, while context-menu actions set sounds after permission
 * steps, share, download or show track metadata dialogs.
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

import com.brirenex.lguduoanggrek.CacheItem.CacheState;
import com.brirenex.lguduoanggrek.Playlist.AdvanceReason;
import com.brirenex.lguduoanggrek.Playlist.PlaylistBuilder;
import com.brirenex.lguduoanggrek.Playlist.RepeatMode;
import com.brirenex.lguduoanggrek.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

// Basic Audio activity for single or multi-track Audio
public class Audio550464 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean ringtoneSupported = true;
    /**
     * Shared by every instance of this activity; isParentReachable is its only user here, asking
     * it to check this activity against "material".
     */
    private static ThemeChecker activityHelper = new ThemeChecker();

    /**
     * Tint for the play, pause, previous and next icons, the title and time texts, and an active
     * shuffle or repeat indicator. applyThemeColors replaces this starting value when it gets a
     * swatch color or when the toolbar theme attribute resolves; otherwise the starting value
     * stays.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for an inactive shuffle or repeat indicator. applyThemeColors first sets it equal to
     * primaryColor and then replaces it with ThemeUtils.getSecondaryColor when the toolbar theme
     * attribute resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * -1 marks it as not set yet; onCreate fills it once from AppHelper.getThemeId. It is only
     * passed to AppHelper.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;

    /**
     * Request code of the sound type waiting on a permission step (PERMISSION_RINGTONE,
     * PERMISSION_NOTIFICATION_SOUND or PERMISSION_ALARM_SOUND), or -1 when nothing is waiting. It
     * lives in a field because the dialog, the settings screen and the permission callback arrive
     * later and separately; every path that finishes or abandons the request resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that the waiting sound request applies to, or -1. It is set and cleared
     * together with pendingRequestCode, and onActivityResult resumes the request only when both
     * are set.
     */
    private int pendingItemIndex = -1;

    /**
     * File name that every load, save and expand intent gives the playlist manager, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio550464_playlist.json";
    /**
     * Name of the private preferences file opened by getPreferences2 that holds the shuffle and
     * repeat modes. It is a different file from getPreferences(MODE_PRIVATE), which holds the list
     * scroll position and current track.
     */
    private static final String ACTIVITY_PREFERENCES_NAME = "com.brirenex.lguduoanggrek.AudioActivity";

    /**
     * Permission request codes, also kept in pendingRequestCode. checkPermissionAndSetSound and
     * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM; other codes in onRequestPermissionsResult go to the
     * superclass.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;

    // preferences
    private static final String LIST_POSITION = "listIndex";
    /**
     * Key for the playlist's current index, written next to the list position and a "playerState"
     * entry in saveListPosition.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Key under which the ShuffleMode constant name is stored and read back with
     * ShuffleMode.valueOf; a stored string that names no constant makes valueOf throw.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key under which the RepeatMode constant name is stored; the same valueOf rule applies when
     * it is read back.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager: onStart creates and registers it only when the field is null, and
     * onStop unregisters it and sets it back to null, so repeated starts never register twice.
     */
    private Audio550464.AudioServiceReceiver audioServiceReceiver;
    private Audio550464.SetRingtoneReceiver setRingtoneReceiver;
    private Audio550464.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart can run, since onStart and onStop use it without a null
     * check.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The single running cache reconciliation, or null. syncCache cancels the previous task before
     * starting a new one and onStop cancels it, so at most one started from this activity runs at
     * a time.
     */
    private Audio550464.CacheSyncTask cacheSyncTask;

    /**
     * Ids for the managed dialogs: DLG_GETTING_TRACK_INFO shows a spinner and, in onPrepareDialog,
     * starts loading metadata; DLG_TRACK_INFO shows the loaded fields. showTrackInfo moves from
     * the first to the second.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    // track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. They are saved and restored through the instance state
     * so the dialog can be filled again after the activity is recreated; a null or empty field
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being or will be loaded. It is saved as a Parcelable so a recreated
     * activity knows a load was pending, and it is cleared by showTrackInfo, by cancelling the
     * progress dialog and by onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata loader, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Stream URI compared by isNewBadHtml: while it equals a live stream's URI, onPrepareDialog
     * shows empty metadata instead of querying that stream again. volatile makes a write from
     * another thread visible to the UI thread; the value is also kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the track resources need expanding. It selects the
     * asynchronous load path in onCreate, enables reloading in onRestart and saving in onStop, and
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and the service connection start track 0 if the player is
     * stopped or paused on another playlist, then clear it. onCreate starts it as false.
     */
    private boolean pendingRefresh;

    private boolean retainingInstance;
    /**
     * onCreate assigns it before any other method runs; onClick, playTrackAt, updatePlaybackUi and
     * the receivers read its adapter without checking it for null.
     */
    protected RecyclerView playlistView;

    /**
     * Also used to save and restore the first visible row through the activity preferences.
     */
    protected LinearLayoutManager layoutManager;

    // UI state
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the options menu and its refresh item
     * existed; onCreateOptionsMenu then starts the progress, and stopRefreshProgress clears it. It
     * is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it. When it is restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    // playlist
    private Playlist currentPlaylist;

    // caching
    private CacheDownloadHolder cacheDownloadHolder;

    /**
     * View lookups cached on first use. onStop sets seekBar and trackTitleView back to null, and
     * playTrackAt does the same for trackTitleView, so the next use finds the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Player service taken from the binder in onServiceConnected; null before the connection and
     * after onDestroy. Almost every playback action checks it first and does nothing without it.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheServiceConnection; onStop sets it to null after unbinding. While it
     * is null, download actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so it is true from the bind request on, and false when the
     * service could not be bound, in which case onStop skips unbinding.
     */
    private boolean audioCacheBound;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested is set as soon as bindService
     * is called so onStart and playTrackAt do not bind a second time before the connection
     * arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked when building the context menu, when handling its entries and when
     * building the options menu; the ringtone entry also needs hasPhone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the next titleBlinker tick shows the current time text; each tick applies it and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it run on the
     * UI thread; it is used to leave dialog and loader callbacks before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index passed in the launch intent as "AutoPlayTrack", or -1. It is consumed once, by
     * refreshPlaylistView or by the service connection, whichever first has both the playlist and
     * the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Flashes the current time text while playback is paused: each run toggles its visibility. It
     * is started when the state becomes Paused and stopped by stopTitleBlink, which also leaves
     * the text visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view may not have been looked up yet; ticks are skipped until it has.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service is connected and its playlist is the same playlist as the one
     * shown here. Broadcast handling, the seek bar and the play/pause buttons use it so that
     * playback of another playlist does not drive this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) write-settings access comes from the manifest, so
     * Settings.System.canWrite is asked only from M onward. Setting a sound needs this before the
     * storage permission step.
     */
    private boolean canWriteSettings() {
        // is setting ringtone in settings enabled?
        boolean permissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }

        return permissionGranted;
    }

    /**
     * Treats the device as a phone unless the telephony service exists and reports
     * PHONE_TYPE_NONE, so a missing TelephonyManager counts as a phone. A tablet without a radio
     * reports PHONE_TYPE_NONE and gets false, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasPhone() {
        boolean ret = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            ret = true;
        }

        return ret;
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so storage mounted read-only (MEDIA_MOUNTED_READ_ONLY)
     * or removed returns false and setAsSound refuses with a message.
     */
    private static boolean hasExternalStorage() {
        boolean ret = true;

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            ret = false;
        }

        return ret;
    }

    /**
     * Called from CacheSyncTask's background thread. The service field is read once into a local
     * so it cannot turn null between the check and getItemPath if onStop clears it meanwhile. A
     * null or empty path, or an unbound cache, gives false.
     */
    private boolean isCachedFile(String path) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Records the text in statusText before the view lookup, so the saved state and later checks
     * see it even when the layout has no title view.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks the view up lazily and drops the text if the layout lacks it; setTotalTimeText below
     * follows the same pattern.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * setter, which has to happen before startService so the manager finds it. Completion is
     * reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.action.SAVE",
                null,
                this,
                Audio550464_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio550464_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. The
     * manager is handed an empty playlist carrying the name, the current shuffle and repeat modes
     * and the owner class, and is told to save after expanding. Refresh progress starts here and
     * stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550464_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Audio550464/playlist_8";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio550464_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550464_track_files);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550464_track_titles);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550464_track_descriptions);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550464_track_types);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing how old it may be in
     * milliseconds; callers pass 24 * 3600 * 1000 = 86,400,000 (one day) or 0. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.action.LOAD",
                null,
                this,
                Audio550464_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Shows currentPlaylist in the list, restores the saved scroll row and restarts cache
     * reconciliation. With both playlist and service present it then starts a requested auto-play
     * track, or track 0 for a pending refresh, but only when the player is stopped or paused on a
     * different playlist; audio already playing, or paused on this same playlist, is left alone.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once; later refreshes swap its playlist, so the list keeps its
        // layout manager and scroll state.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio550464));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();
        syncCache();

        if (currentPlaylist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 starts;
            // if the service is already playing, nothing starts. Either way the index is cleared
            // so it acts only once.
            if (autoPlayTrackIndex >= 0) {
                boolean playerPlayingNewPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerPlayingNewPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (!pendingRefresh) {
                return;
            } else {
                boolean playerPlayingNewPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerPlayingNewPlaylist)) {
                    playTrackAt(0);
                }
            }

            // Reached only when both playlist and service exist; otherwise the flags stay set so
            // onServiceConnected can act on them later.
            pendingRefresh = false;
        }
    }

    /**
     * Delegates to the shared ThemeChecker with the fixed key "material".
     */
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Opens the named preferences file for shuffle and repeat modes, not the per-activity file
     * that getPreferences returns.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences(
                ACTIVITY_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the playlist's mode, then the service's, then OFF. Because
     * loadSavedRepeatMode turns an unsaved value into OFF, the later fallbacks are used only when
     * no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repMode = loadSavedRepeatMode();

        if (repMode == null) {
            if (currentPlaylist != null) {
                repMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repMode = audioService.getRepeatMode();
            } else {
                repMode = RepeatMode.OFF;
            }
        }

        return repMode;
    }

    /**
     * Returns OFF when nothing was saved, and null only when getPreferences2 gives no preferences
     * object.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repMode = null;

        SharedPreferences preferences = getPreferences2();

        if (preferences != null) {
            repMode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        return repMode;
    }

    /**
     * OFF and ALL_TRACKS use the same repeat icon and differ only in tint, secondary versus
     * primary color; ONE_TRACK uses the repeat-one icon in primary color. Without the indicator
     * view nothing changes.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the shown playlist, redraws the indicator and stores the
     * mode with commit, which writes synchronously so the value is stored before returning. A null
     * or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPreferences2();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first completely visible row plus the playlist's player state and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0. Nothing is written before the layout manager
     * exists.
     */
    private void saveListPosition() {
        int newPos = 0;

        if (layoutManager != null) {
            newPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (newPos == -1) {
                newPos = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(LIST_POSITION, newPos);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row stored by saveListPosition, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int newPos;

        if (preferences != null) {
            newPos = preferences.getInt(LIST_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(newPos);
            }
        }
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title,
     * any artist, album and year follow it in parentheses, comma separated, and a shareable URI is
     * appended after a space. Example: title "Song", artist "A", album "B", no year gives "Song
     * (A, B)"; album only gives "Song (B)". Without a title the URI is used alone; with neither,
     * the format gets an empty string.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        String nowPlayingText = "";

        if (nowPlaying != null) {
            String title = nowPlaying.title;

            if (title != null && title.length() > 0) {
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title;
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (nowPlaying.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += nowPlaying.uri;
                }
            } else {
                String url = nowPlaying.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = nowPlaying.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL; the
     * stored default means the later fallbacks apply only without a preferences object.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shfMode = loadSavedShuffleMode();

        if (shfMode == null) {
            if (currentPlaylist != null) {
                shfMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shfMode = audioService.getShuffleMode();
            } else {
                shfMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shfMode;
    }

    /**
     * SEQUENTIAL when nothing was saved; null only without a preferences object.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPreferences2();

        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL sets the shuffle icon in secondary color; SHUFFLE only re-tints in primary color
     * and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the mode on the shown playlist and on the service's playlist, reshuffling when
     * switching to SHUFFLE, then redraws the indicator and stores the mode. The service playlist
     * is reshuffled only when its order differs from the shown playlist after the first shuffle,
     * so when both fields refer to one object it is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, final String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE && (currentPlaylist == null || !audioPlaylist.hasSameOrder(currentPlaylist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPreferences2();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * a phone when the type is a ringtone; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
     * replies arrive as the actions SetRingtoneReceiver listens for.
     */
    private void setAsSound(int index, int soundType) {
        if (hasExternalStorage()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringTone = new Intent(this, SetRingtoneService.class);
                        ringTone.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringTone.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        ringTone.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(ringTone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only the three mapped types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringResId);
    }

    /**
     * Storage permission step for setting a sound, after write-settings access. The pending fields
     * are stored first so the later callbacks know what to set. Without the permission it either
     * explains and then asks, or asks at once, and the answer goes to onRequestPermissionsResult.
     * With the permission it sets the sound now and clears the pending fields; an unknown request
     * code only clears them.
     */
    private void checkPermissionAndSetSound(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // showConfirmDialog gives both buttons this listener, so the button id
                            // decides: OK asks for the permission, Cancel drops the pending
                            // request.
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(
                                                Audio550464.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing with back or by touching outside the dialog also drops
                            // the pending request.
                            public void onCancel(DialogInterface dialog) {
                                // cancel permission request
                                // no error message - user explicitly declined permission
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int soundType;

            switch (requestCode) {
                case PERMISSION_RINGTONE:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(index, soundType);
                    break;

                case PERMISSION_NOTIFICATION_SOUND:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(index, soundType);
                    break;

                case PERMISSION_ALARM_SOUND:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(index, soundType);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which has to tell them apart by the id argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Explains why write-settings access is needed, then on OK opens the system screen for this
     * package with request code 50, and onActivityResult continues from there. Cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // cancel permission request
                        // no error message - user explicitly declined permission
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a request is
     * still pending, the storage permission step runs next; otherwise the pending request is
     * dropped. Every code still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        // try to set the sound for the pending item
                        checkPermissionAndSetSound(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("SameReturnValue")
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550464_activity_title);
    }

    @SuppressWarnings("SameReturnValue")
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    protected boolean isToolbarEnabled() {
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates audio_main, which must contain the recycler view, since onCreate calls
     * setHasFixedSize on it without a null check.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Finishes a storage permission request for a sound. An empty result array means the request
     * was cancelled, and a denial sets nothing. The item comes from pendingItemIndex because the
     * callback carries only the request code. The pending fields are cleared after every code,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                // let the parent handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        if (view.getId() == R.id.play) {
            if (audioService != null) {
                // Hands the shown playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist, from position 0 with player type 0. Without a
                // connected service the tap does nothing.
                audioService.setPlaylist(currentPlaylist);

                audioService.startPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                startIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                startIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);

                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(pauseIntent);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(stopIntent);
            }
        } else if (view.getId() == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself.
            // Otherwise only the shown playlist's current index moves back and the rows are
            // redrawn, so a later play starts there. Next below follows the same split.
            if (isPlayingPlaylist()) {

                // Playing media - notify service to do previous track
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(previousIntent);
            } else {

                // Not playing yet - no need to notify service
                if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == R.id.next) {
            if (isPlayingPlaylist()) {

                // Playing media - notify service to do next track
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(nextIntent);
            } else {

                // Not playing yet - no need to notify service
                if (currentPlaylist != null) {
                    currentPlaylist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            ShuffleMode shfMode = getShuffleMode();

            if (shfMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            RepeatMode repMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its toast.
            switch (repMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Ignores null or empty messages; otherwise reuses the one Toast, changing its text and
     * showing it again.
     */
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row position,
     * which onContextItemSelected reads back. Nothing is added for an invalid position, and the
     * track info entry needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only where hasPhone accepts the device.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the menu entry: the item id is the playlist position and the group id the action.
     * Besides the groups added by onCreateItemContextMenu it handles groups 11 to 19 for download,
     * cache and playback entries. Unknown groups and an item id of -1 go to the superclass; each
     * handled group returns true, even when its feature switch is off.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        final int id = item.getGroupId();

        if (index == -1) {
            // no menu item selected - forward to parent
            return super.onContextItemSelected(item);
        }

        Intent menuIntent = null;

        switch (id) {
            case 1: // Set Ringtone
                // Sound actions first need write-settings access; without it the settings screen
                // is requested and the storage step follows from onActivityResult. Cases 2 and 3
                // keep the same order.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                    }
                }
                break;

            case 2: // Set Notification Sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PERMISSION_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case 3: // Set Alarm Sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PERMISSION_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, index);
                    }
                }
                break;

            case 4: { // Share
                if (shareEnabled) {
                    if (currentPlaylist != null) {
                        AudioItem nowPlaying = currentPlaylist.getItem(index);

                        if (nowPlaying != null) {
                            String shareContent = buildNowPlayingText(nowPlaying);

                            // Falls back to the app name when the built text is empty.
                            if (shareContent.length() == 0) {
                                shareContent = getString(R.string.listening_to, AppHelper.getAppName(Audio550464.this, defaultColor));
                            }

                            menuIntent = new Intent(android.content.Intent.ACTION_SEND);
                            menuIntent.setType("text/plain");

                            menuIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                        } else {
                            Toast.makeText(Audio550464.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (menuIntent != null) {
                        startActivity(menuIntent);
                    }
                }

                break;
            }

            case 6: { // Track Info
                if (currentPlaylist != null) {
                    AudioItem nowPlaying = currentPlaylist.getItem(index);

                    if (nowPlaying != null) {
                        // The item is stored before the progress dialog is shown because
                        // onPrepareDialog reads it to start loading.
                        pendingTrackInfoItem = nowPlaying;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            // Download and play: builds a PendingIntent that will start AudioService's PLAY action
            // at this index with the playlist id, manager prefix, title and a nested PendingIntent
            // that reloads the playlist file, then asks the cache to download the file with it as
            // the autoplay callback. Fresh IdGenerator request codes keep PendingIntents that
            // differ only in extras from matching an earlier one, since PendingIntent matching
            // ignores extras.
            case 11: { // Download and play
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.PLAY",
                                null,
                                Audio550464.this,
                                AudioService.class);
                        startIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            startIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", playlist.id);
                        }

                        startIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio550464_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", title);
                        }

                        Intent plmIntent = Audio550464_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadIntentPending = PendingIntent.getService(this, IdGenerator.nextId(),
                                plmIntent, 0);
                        startIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);

                        PendingIntent pending = PendingIntent.getService(this, requestCode,
                                startIntent, 0);

                        if (pending != null) {
                            // With the cache service bound the request goes straight to it;
                            // otherwise the same request is sent as a DOWNLOAD intent carrying the
                            // URI and the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        pending);
                            } else {
                                Intent cacheIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);

                                // play once downloaded
                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", true);

                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT",
                                        pending);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio550464.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Download for offline use without playing. It uses the bound cache service when there
            // is one, otherwise an intent with AUTOPLAY false; live streams and items that are not
            // downloadable are skipped.
            case 12: { // Download for Offline
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);

                            // not autoplay
                            cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;
            }

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: { // Discard
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14: {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pauses only when the service is on this same playlist and the row is its current
            // track; auto-resume is turned off so the pause holds. Stop below uses the same test.
            case 16: { // Pause
                boolean pause = false;

                if (audioService != null) {
                    if (currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                            if (currentPlaylist.isCurrentIndex(index)) {
                                pause = true;
                            }
                        }
                    }

                    if (pause) {
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio550464.this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                }

                break;
            }

            case 17: { // Stop
                boolean stop = false;

                if (audioService != null) {
                    if (currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                            if (currentPlaylist.isCurrentIndex(index)) {
                                stop = true;
                            }
                        }
                    }

                    if (stop) {
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                Audio550464.this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                }

                break;
            }

            // For the track now in the service it seeks to 0 and resets the cache's stored value
            // for the item; for any other row only the cache value is reset, and only when the
            // cache service is bound. The flag records that something changed so the rows are
            // redrawn.
            case 18: { // Rewind
                boolean playlistItemRemoved = false;

                if (audioService != null) {
                    if (currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(currentPlaylist.getUri(index), 0);
                            }

                            playlistItemRemoved = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemValue(currentPlaylist.getUri(index), 0);

                            playlistItemRemoved = true;
                        }

                        if (playlistItemRemoved) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;
            }

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case 19: { // Delete download
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default: {
                // pass other IDs directly to parent
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Moves the shown playlist to index, then starts it in the service when the adapter has an
     * item there and the service is connected. The title view is dropped so the next title update
     * looks it up again. If the service is not bound yet it binds with the same play intent;
     * otherwise the UI is refreshed at once. Without a service only the index moves.
     */
    private void playTrackAt(int index) {
        int i = index;

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(i);
        }

        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();

        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(i);
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);

            audioService.startPosition = 0;

            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio550464.this,
                    audioService.getClass());
            startIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", i);

            startService(startIntent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Binding callbacks for AudioService. The binder is a ServiceBinder whose serviceRef can yield
     * null, so the service is checked before use.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // update UI looking at the service state
            updatePlaybackUi();

            // A pause already in effect on this playlist restarts the blinking time text.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // did activity need to pass a playlist to the service?
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets the shown playlist. If the service already holds this same
                // playlist, the activity adopts the service's instance so both share its current
                // index and state, and the adapter is pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // nothing loaded - assign current data to service
                    audioService.setPlaylist(currentPlaylist);

                    audioService.startPosition = 0;

                    audioService.setAutoResume(false);
                } else {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Handles an auto-play index or pending refresh that refreshPlaylistView could not
                // act on while the service was missing; each is cleared after one use.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are redrawn from the current modes once the connection is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect it switches the service to the shared
     * "audio_cache.dat", merges in and deletes this activity's own cache file, then reconciles the
     * playlist with the cache. Disconnect clears the bound flag and the download holder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio550464_cache.dat");

            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;

            cacheDownloadHolder = null;
        }
    };

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. While
     * this playlist plays and is prepared, the bar's max is the duration and its progress the
     * current position, and while playing progressUpdater is posted for a one-second refresh. When
     * this playlist is not playing, the controls reset to 0:00 and the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // adjust the max value of the seekbar and the current position to the playback
                    seekBar.setMax(audioService.getDuration());

                    // client may have rebuilt and lost the current track name
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentSeekTime;
                    int seekPosition = audioService.getCurrentPosition();

                    // -1 means the position is not known, so the bar and text show 0.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentSeekTime = com.brirenex.lguduoanggrek.TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentSeekTime = "0:00";
                    }

                    setCurrentTimeText(currentSeekTime);

                    String totalTime;
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        totalTime = com.brirenex.lguduoanggrek.TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }

                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. A user drag seeks the service only while
                // it plays this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                if (fromUser) {		 /* Only respond to if user made the change,
													  * otherwise if the seekBar is updated the
												 	  * receiver might be called and it would result
													  * in feedback loop. */
                                    if (audioService != null) {
                                        if (isPlayingPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTimeText(com.brirenex.lguduoanggrek.TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // no implementation needed
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // no implementation needed
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops the paused blink and leaves the time visible, then redraws the rows.
                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false, so
     * onPrepareDialog shows empty metadata for a stream without one.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // syncs the service with a newly received playlist, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the playing track selected.
        // Playlist.sync() runs first. If the service's list differs from the shown one, the
        // service's index is kept when its item still matches the service's current item;
        // otherwise that item is looked up in the new list by item, then by URI. The new list
        // takes the service's player state. A service list that is a different playlist stops the
        // handover.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.sync();

                if (!serviceList.isEqual(currentPlaylist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // find the current track in the new playlist
                    int playerPosition = serviceList.getCurrentIndex();

                    // Example: the service list is at index 3 but its item there is not the
                    // service's current item; the current item is searched in the new list and, if
                    // found at 5, the new list's current index becomes 5. Not found leaves -1 and
                    // the index untouched.
                    if (playerPosition == -1 ||
                            !AudioItem.areSame(
                                    serviceList.getItem(playerPosition),
                                    audioService.getCurrentItem())) {

                        // get the current item and check its new location
                        AudioItem nowPlaying = audioService.getCurrentItem();

                        if (nowPlaying != null) {
                            playerPosition = newPlaylist.indexOf(nowPlaying);

                            if (playerPosition == -1) {
                                playerPosition = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            playerPosition = -1;
                        }
                    }

                    // if found in playlist, set current position
                    if (newPlaylist.isValidIndex(playerPosition)) {
                        newPlaylist.setCurrentIndex(playerPosition);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist; the new list is handed over from
            // position 0.
            audioService.setPlaylist(newPlaylist);

            audioService.startPosition = 0;
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu item
     * exists it records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        boolean wrongMenu = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            wrongMenu = false;
        }

        startProgressWhenReady = wrongMenu;
    }

    /**
     * Collapses the progress and clears any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Exactly one of play and pause is made visible: pause only when the caller says playing and
     * the service plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean swapVis = false;

        if (playing && isPlayingPlaylist()) {
            swapVis = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (swapVis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (swapVis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the time text visible, since the blinker may have stopped while it was hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pins the share action or removes it, and keeps the refresh item only when needRefreshAction
     * is set; a progress request made before the menu existed is started here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Refresh saves the list position before expanding so the scroll row
     * survives the reload. Go to current track only shows a toast. Stop sends the service its stop
     * action. Repeat entries need a playlist and map each menu id to its RepeatMode.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();

                itemHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.share: {
                // try to get the title...
                String shareContent = "";

                // Share text comes from the service's now playing text and shareable URI while it
                // is prepared, otherwise from the shown playlist's current item via
                // buildNowPlayingText; a no_track text is not shared.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareContent = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();

                    if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                        if (shareContent.length() > 0) {
                            shareContent += " ";
                        }

                        shareContent += nowPlaying.uri;
                    }
                } else {
                    // get the item at the current index...
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem nowPlaying = currentPlaylist.getCurrentItem();

                        shareContent = buildNowPlayingText(nowPlaying);
                    }
                }

                if (shareContent.length() == 0) {
                    shareContent = getString(R.string.listening_to, AppHelper.getAppName(this, defaultColor));
                }

                Intent actionIntent = new Intent(android.content.Intent.ACTION_SEND);
                actionIntent.setType("text/plain");

                actionIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                startActivity(actionIntent);

                itemHandled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                itemHandled = true;
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                ShuffleMode shfMode =
                        (item.getItemId() == R.id.shuffle_mode_off ? ShuffleMode.SEQUENTIAL : ShuffleMode.SHUFFLE);

                setShuffleMode(shfMode, null);

                break;

            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    RepeatMode repMode;

                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            repMode = RepeatMode.OFF;
                            break;

                        case R.id.repeat_mode_single:
                            repMode = RepeatMode.ONE_TRACK;
                            break;

                        case R.id.repeat_mode_all:
                            repMode = RepeatMode.ALL_TRACKS;
                            break;

                        default:
                            repMode = RepeatMode.OFF;
                            break;
                    }

                    setRepeatMode(repMode, null);

                    itemHandled = true;
                }

                break;

            default:
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the seek bar and time text, then posts itself again after 1000 ms while the
     * service is playing. The loop ends when playback stops or pauses, or once onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(com.brirenex.lguduoanggrek.TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    // loop again if still playing
                    if (audioService.isPlaying()) {
                        // loop this each second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binds the player service with its START action and player type 0 unless a binding exists or
     * is pending, binds the cache service, registers the three local receivers and refreshes the
     * playback UI. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the download state of the playlist's items.
        if (!audioCacheBound) {
            // bindService returns false when the service cannot be bound; the flag then stays
            // false and onStop does not unbind.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Listen to the player service while this activity is in the foreground
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio550464.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio550464.SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio550464.PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves the scroll row on every pause, so it is kept even if the activity is destroyed
     * afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * On return to this activity an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, SAVED reloads the file if it is at most one day (86,400,000
     * ms) old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio550464_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    /**
     * Undoes onStart. The player connection is unbound when bound or merely requested, since a
     * connection passed to bindService has to be released even before onServiceConnected arrives.
     * Cached views are dropped so the next start looks them up again, and refresh progress is
     * collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Audio550464_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the background loop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindRequested = false;	// only true directly after service requested, prevents double binding
        }

        // Remove the listener so we don't get interrupted while we are in the background.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata load and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Gets the broadcast manager, inflates the music controls, wires the buttons and list,
     * restores saved dialog and progress state, reads the auto-play index, then builds or requests
     * the playlist. The broadcast manager comes first because onStart, which follows, uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550464_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // NO_ID leaves the inflated layout's root with its own id instead of the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // Playlist recycler view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Filled once per instance.
        if (defaultColor == -1) {
            defaultColor = AppHelper.getThemeId(this);
        }

        boolean hasTrackInfo = false;

        // Restores the track info and refresh state written by onSaveInstanceState, under the same
        // keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launch intent asks for no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // Unless the playlist manager is already loading or expanding, the activity decides between
        // loading asynchronously (expandable) and building the playlist synchronously from the
        // resource arrays.
        if (!Audio550464_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550464_track_types,
                    R.array.Audio550464_track_files);

            // An expandable playlist arrives later through PlaylistManagerReceiver; with track
            // info showing or pending the load uses a max age of 0, otherwise one day.
            if (playlistExpandable) {
                // will want to add refresh action for an expandable playlist
                needRefreshAction = true;

                // Get the playlist asynchronously - when received by the receiver,
                // set currentPlaylist and populate playlistView
                loadPlaylist((showingTrackInfo || hasTrackInfo) ? 0 : 24 * 3600 * 1000);
            } else {
                // Non-expandable playlists are built here from the four resource arrays with the
                // saved modes and shown at once; refreshPlaylistView acts on auto-play only if the
                // service is already connected, otherwise onServiceConnected does.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.name = "Audio550464/playlist_8";
                builder = builder.addTracks(this, R.array.Audio550464_track_files,
                    R.array.Audio550464_track_titles, R.array.Audio550464_track_descriptions,
                    R.array.Audio550464_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                currentPlaylist = builder.build();

                // initial population of the playlist
                refreshPlaylistView();
            }
        } else {
            // Without saved state the flags are recomputed from the resources, because the busy
            // manager's broadcast will bring the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio550464_track_types,
                        R.array.Audio550464_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expand keeps the refresh progress visible until its broadcast arrives.
            if (Audio550464_PlaylistManager.isExpanding(this)) {
                // Playlist manager is busy with this playlist
                // Show the refresh progress until the process completes/fails
                startRefreshProgress();
            }
        }

        // Volume control should always control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the toolbar theme's text color is used until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Saves what onCreate restores, under the same keys; a key changed in only one place breaks
     * the restore. The scroll offset is captured only while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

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

    /**
     * Creates the managed dialogs. The track info dialog inflates its view into trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and OK and cancel both mark it as not
     * showing. Cancelling the indeterminate progress dialog while a load runs cancels the load and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DLG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);

                builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // download was cancelled...
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the title and shows the
     * artist, album, year, stream status and description sections only when their text is
     * non-empty, hiding heading, divider and text together otherwise. For the progress dialog it
     * starts the metadata load for pendingTrackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                String titleText = null;

                // An empty title falls back to track_has_no_title.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText = trackInfoTitle;
                } else {
                    titleText = getString(R.string.track_has_no_title);
                }

                if (textView != null) {
                    textView.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll is applied after layout, when the description
                            // has its height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            // Live streams are queried with AudioLoader unless the URI matches lastBadHtml; assets
            // are read by AssetMetadataTask from an asset file descriptor; other files go to
            // StreamMetadataTask with the URI. Each task is kept in trackInfoTask so it can be
            // cancelled.
            if (pendingTrackInfoItem != null) {
                final AudioItem pendingNow = pendingTrackInfoItem;

                if (pendingNow.type.isLiveStream()) {
                    // Stream

                    if (isNewBadHtml(pendingNow.uri)) {
                        pendingTrackInfoItem = pendingNow;

                        AudioLoader task = new AudioLoader(new Audio550464_TrackDownloadListener(this, pendingNow));
                        trackInfoTask = task;
                        task.execute(pendingNow.uri);
                    } else {
                        // no need to query the stream again
                        showTrackInfo(pendingNow, AudioResult.empty());
                    }
                } else {
                    // File
                    pendingTrackInfoItem = pendingNow;

                    TrackInfoListener receiver = new Audio550464_TrackInfoCallback(this, pendingNow);

                    // Asset paths are joined with the playlist folder: folder "tracks" and URI
                    // "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves the URI as it is.
                    if (pendingNow.isAsset()) {
                        String fileName = pendingNow.uri;
                        String folderName = currentPlaylist != null ? currentPlaylist.folder : null;

                        if (folderName != null && !"".equals(folderName)) {
                            fileName = folderName + "/" + fileName;
                        }

                        AssetMetadataTask task = new AssetMetadataTask(receiver);
                        trackInfoTask = task;

                        try {
                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the load state is cleared and a runnable is
                            // posted so the dialog is not changed while it is being prepared.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio550464_ShowTrackRunnable(this, pendingNow));
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(receiver);
                        trackInfoTask = task;
                        task.execute(pendingNow.uri);
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item there is nothing to load. The dialog is removed by a
                    // post rather than while it is still being prepared.
                    // got here but didn't have a pending audio item
                    handler.post(new Audio550464_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat menu entries that match the current modes; repeat falls back
     * to the off entry for OFF or any other mode.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modesItem = menu.findItem(R.id.shuffle_mode);

        if (modesItem != null) {
            SubMenu sub = modesItem.getSubMenu();

            if (sub != null) {
                MenuItem item = sub.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modesItem = menu.findItem(R.id.repeat_mode);

        if (modesItem != null) {
            SubMenu sub = modesItem.getSubMenu();

            if (sub != null) {
                MenuItem item = sub.findItem(R.id.repeat_mode_off);
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        item = sub.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = sub.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives loaded metadata and shows it. The pending fields are cleared at once, and the rest
     * runs through the main-thread handler because it replaces dialogs. Null metadata, or metadata
     * that is the AudioResult.empty() reference, shows just the item title; otherwise the item and
     * song titles are joined and a block of stream status, listeners, peak, maximum and bitrate
     * lines is built. Artist, album and year are set empty, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult audioMetadata) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String newAlbum = "";
                    String newArtist = "";
                    String newYear = "";
                    String newShoutcast = "";

                    if (audioMetadata != null && audioMetadata != AudioResult.empty()) {
                        String CRLF = System.getProperty("line.separator");

                        String title = audioMetadata.getSongTitle();

                        // Example: item title "Radio" with song title "Tune" gives "Radio", a
                        // blank line, then "Tune"; an empty song title leaves just "Radio".
                        if (title.length() == 0) {
                            title = audioItem.title;
                        } else {
                            title = audioItem.title + CRLF + CRLF + title;
                        }

                        // A nonzero status reads as online, zero as offline.
                        newShoutcast = getString(audioMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF;
                        newShoutcast += getString(R.string.metadata_current_listeners, audioMetadata.currentListeners, audioMetadata.uniqueListeners)
                                + CRLF;
                        newShoutcast += getString(R.string.metadata_peak_listeners,
                                audioMetadata.peakListeners) + CRLF;
                        newShoutcast += getString(R.string.metadata_max_listeners,
                                audioMetadata.maxListeners) + CRLF;
                        newShoutcast += getString(R.string.metadata_bitrate, audioMetadata.bitrate);

                        trackInfoTitle = title;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = newShoutcast;
                    trackInfoArtist = newArtist;
                    trackInfoAlbum = newAlbum;
                    trackInfoYear = newYear;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DLG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A swatch primary color other than -1 paints the music controls background; the dark color
     * then decides the icon and text tints.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        LinearLayout musicControls;

        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(primaryDarkColor);
    }

    /**
     * Sets primaryColor from the dark swatch color, or, for -1, from the toolbar theme's text
     * color when that theme attribute resolves, keeping the previous value otherwise.
     * secondaryColor starts equal to it and is derived from the theme when possible. Play, pause,
     * previous, next, title and both times are then tinted with primaryColor, and the shuffle and
     * repeat indicators with secondaryColor.
     */
    private void applyThemeColors(int primaryDarkColor) {
        if (primaryDarkColor == -1) {
            int windowThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (windowThemeId != 0) {
                primaryDarkColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, windowThemeId));
                primaryColor = primaryDarkColor;
            }
        } else {
            primaryColor = primaryDarkColor;
        }

        secondaryColor = primaryColor;

        int windowThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (windowThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, windowThemeId), primaryColor);
        }

        ImageView iconView;

        iconView = (ImageView) findViewById(R.id.play);

        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);

        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);

        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);

        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);

        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Updates the controls from the player's local broadcasts, ignoring every broadcast while the
     * service is not on this playlist. The STATE extra must name an AudioService.PlaybackState
     * constant for valueOf.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Not playing a track from the active playlist - leave UI unchanged
                return;
            }

            if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE");

                intent.getIntExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing re-reads everything, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    // Stopped resets the bar and time and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the new title and the pause button before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(com.brirenex.lguduoanggrek.TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update the label
                String newTitle = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While stopped, a new text blanks the title
                // instead, unless the title currently reads no_track.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }

                setTrackTitle(newTitle);
            } else if ("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String errMsg = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");

                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists replace the shown one,
     * take the saved modes, are synced into the service and shown; a failed load starts an expand,
     * and an ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replace the current playlist and show the references
                boolean useServicePlaylist = (audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // useServicePlaylist is decided above, before currentPlaylist is replaced, so it
                // compares the service's list with the previous playlist. The modes are read now,
                // before the new playlist's own modes are overwritten by them.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio550464_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back with the modes just applied.
                    savePlaylist();

                    if (useServicePlaylist) {
                        // this sets a new playlist in the service
                        audioService.setPlaylist(currentPlaylist);

                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // loading failed - fall back to expanding
                expandPlaylist();
            } else if ("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // need to show this as refreshed content

                boolean useServicePlaylist = (audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // Same steps as a load except for saving, since expandPlaylist already asked the
                // manager to save after expanding.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio550464_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (useServicePlaylist) {
                        // this sets a new playlist in the service
                        audioService.setPlaylist(currentPlaylist);

                        audioService.startPosition = 0;
                    }
                }

                // Progress stops whether or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.brirenex.lguduoanggrek.Audio550464.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws if the extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // turn off the refresh progress
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts the cache sync task once both the cache service and the playlist are there.
     */
    private void syncCache() {
        // Cancels a running sync with interruption before starting the next, so only the newest
        // one can redraw the rows. owner is set before execute because doInBackground reads it.
        if (audioCacheService != null && currentPlaylist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player, on a
     * background thread. With the service connected it also corrects PLAYING and STREAMING marks
     * and records the now playing item's state; without it only the cached flags are checked. It
     * returns whether anything changed, so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio550464 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updating = false;
            final AudioCacheService cache = owner.audioCacheService;

            if (owner.currentPlaylist != null && cache != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playingList = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem nowPlaying = (playingList ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int max = owner.currentPlaylist.size();

                    // Make sure the playlist is in sync with currently cached data
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean nowPlayed = audioItem.isSameAs(nowPlaying);

                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);

                                // A cached flag survives only while caching is enabled and the
                                // file exists. An entry in DOWNLOADED that is not flagged becomes
                                // cached when the file is there and goes back to NONE otherwise.
                                // Example: with caching disabled in the preferences, every cached
                                // entry loses its flag.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.isCachedFile(cacheItem.fileName))) {
                                        cache.setItemFlag(url, false);

                                        updating = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFile(cacheItem.fileName)) {
                                        cache.setItemFlag(url, true);
                                    } else {
                                        // no valid cache entry - mark as CacheState.NONE
                                        cache.setItemStatus(url, CacheState.NONE);
                                    }

                                    updating = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued items that are downloadable and
                                // not live streams start downloading.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    // waiting to be downloaded
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // only the now playing item may be playing or streaming
                                    if (!playingList || !nowPlayed) {
                                        // A PLAYING or STREAMING mark on any item other than the
                                        // one now playing from this playlist becomes STOPPED.
                                        cache.setItemStatus(url, CacheState.STOPPED);

                                        updating = true;
                                    }
                                }
                            }

                            // update the now playing item's state to match the service state
                            if (playingList && nowPlayed) {
                                CacheState newState;

                                // Playing maps to STREAMING or PLAYING by isStreaming and paused
                                // to PAUSED; any other state, such as stopped, leaves the entry
                                // unchanged through continue.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheState.PAUSED;
                                }

                                cache.setItemStatus(url, newState);

                                updating = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the cached flags are reconciled, by the same rules
                    // as above.
                    int max = owner.currentPlaylist.size();

                    // Make sure the playlist is in sync with currently cached data
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.isCachedFile(cacheItem.fileName))) {
                                        cache.setItemFlag(url, false);

                                        updating = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFile(cacheItem.fileName)) {
                                        cache.setItemFlag(url, true);
                                    } else {
                                        // no valid cache entry - mark as CacheState.NONE
                                        cache.setItemStatus(url, CacheState.NONE);
                                    }

                                    updating = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.currentPlaylist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // True when any entry was changed.
            return updating;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread; a cancelled task or no change leaves the rows alone.
            if (!isCancelled() && result && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
