/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle, repeat and seeking.
 * The playlist is either built directly from resource arrays or loaded, expanded and saved by
 * Audio550473_PlaylistManager. The manager's results arrive as local broadcasts and are merged
 * with the playlist the service already holds. Playback events come back the same way through
 * AudioServiceReceiver, which updates the controls only while the activity's playlist is the one
 * the service holds. A second bound AudioCacheService keeps download records, and CacheSyncTask
 * reconciles them with the files on disk and the current track. Track info dialogs, setting a
 * track as a system sound (with its permission requests), sharing and downloads hang off the
 * options and context menus; bindings and receivers are set up in onStart and released in onStop.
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

/**
 * The activity is the click listener for its own control buttons. It is also the item-click and
 * context-menu listener passed to PlaylistAdapter in refreshList, so row taps and long presses
 * come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio550473 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * A value of -1 means not resolved yet. onCreate fills it from AppHelper.getThemeId, and it is
     * passed to AppHelper.getAppName when share text falls back to the app name.
     */
    int themeId = -1;

    /**
     * Holds the last text passed to setTrackTitle. It is saved across recreation, and several
     * handlers compare it with the no_track string to decide whether a new title may replace it or
     * should be blanked.
     */
    private String statusText;

    /**
     * Sound type of a pending set-as request (1 ringtone, 2 notification, 3 alarm), or -1 when
     * none is pending. It also serves as the runtime permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist index of the track for the pending set-as request, or -1. Every path
     * resets it together with permissionRequestCode.
     */
    private int permissionRequestType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * setText on this one Toast object is used for every message, so each new message updates the
     * same toast instead of creating another.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * ARGB default of alpha 0xdf over white, used until applyThemeColors derives colors from the
     * toolbar theme. The active color tints the main controls and the inactive color tints the
     * shuffle and repeat indicators when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * audioBound turns true when audioConnection reports the service. bindingInProgress marks a
     * bindService call that has been made, so onStart does not bind twice and onStop knows it must
     * unbind even before the connection arrives.
     */
    private boolean audioBound = false;
    private AudioService audioService;
    private boolean bindingInProgress = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags gate the ringtone, notification, alarm and share entries, both when the context
     * menu is built and when a choice is handled. shareOptionEnabled separately decides whether
     * the toolbar share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick so the
     * current-time label alternates.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted from fetch callbacks run on the UI thread where dialogs and views may be
     * touched.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist shown in the list. It is replaced by the manager's loaded or expanded list, or by
     * the service's own instance when both describe the same playlist, so the adapter and the
     * service can share one object.
     */
    private Playlist playlist;

    /**
     * True when the track resources must be expanded by the playlist manager. In that case the
     * list arrives asynchronously, onRestart may reload it, and onStop saves it.
     */
    private boolean playlistExpandable;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ThemeChecker parentHelper = new AndromoActivity.ThemeChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true and no auto-play track is set, the next refreshList or service connection with
     * both playlist and service present starts track 0 and clears the flag.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * The toolbar refresh item while the options menu keeps it, otherwise null. showRefreshAction
     * and hideRefreshAction expand and collapse its action view as a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is built. It is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Display rotation recorded in onCreate, with -1 until a display is found.
     */
    private int displayRotation = -1;

    /**
     * Contents of the track info dialog (id 2), kept in fields and in the saved state so the
     * dialog can be filled again after recreation. trackInfoScrollY holds the vertical offset of
     * its scroll view.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up, or null when no
     * fetch is pending. onPrepareDialog reads it to start the fetch, and it is saved so a fetch
     * interrupted by recreation counts as active.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog and onDestroy can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Read by isNewHtml to decide whether a live stream's status is queried again. It is volatile
     * so a write made on another thread is seen by the UI thread, and it is saved across
     * recreation.
     */
    volatile String lastBad7Html;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. Whichever of refreshList and the
     * service connection first sees both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * cacheBound holds the result of bindService for the cache service. pendingCache is cleared on
     * disconnect, and cacheTask is the running CacheSyncTask, cancelled when a new one starts or
     * the activity stops.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheDownloadHolder pendingCache;
    private CacheSyncTask cacheTask;

    /**
     * Views are looked up on first use and cached. titleView and seekBar are cleared in onStop,
     * and titleView also in playTrack, so they are found again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the share line, passing the text to getString(listening_to). With title "Song",
     * artist "Ann", no album and year "1999", the text is "Song (Ann, 1999)". A shareable URI is
     * appended after a space, giving "Song (Ann, 1999) http…". Without a title the text is the URI
     * alone, and for a null item it is empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists artist, album and year in that order, separated by
                // commas and skipping empty ones. For example, album "Live" with only a year gives
                // "(Live, 1999)", and a year alone gives "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                // Only items that report a shareable URI get it appended. The length check avoids
                // a leading space, although the title is known to be non-empty in this branch.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets track trackIndex as the ringtone (type 1), notification sound (2) or alarm sound (3)
     * once the external storage write permission is granted. Without the permission it records the
     * pending request and either shows a rationale dialog first or asks directly. The answer
     * returns in onRequestPermissionsResult, with the type as the request code.
     */
    private void setAsSound(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog runs before the
            // request. Its OK button then asks with permissionRequestCode, which equals type here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                switch (id) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions
                                                (Audio550473.this,
                                                        new String[]{
                                                                Manifest.permission.
                                                                        WRITE_EXTERNAL_STORAGE
                                                        }, permissionRequestCode);
                                        break;
                                    // The negative button drops the pending request, so a later
                                    // result finds -1 and does nothing with it.
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
                return;
            }
            // The direct request uses type as its code. The pending fields stay set until
            // onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Types outside 1 to 3 set nothing but still clear the pending request below.
        switch (type) {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Clearing happens only on the granted path. On the request paths the method returned
        // early, keeping the fields for the permission result.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through. For example, 24*60*60*1000 is 86,400,000 ms, one day. The outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.action.LOAD",
                null, this, Audio550473_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the download-and-play
        // load intent, so all of them work on one stored playlist.
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550473_playlist.json");
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a metadata fetch ends. It clears the pending task state at once, then on the
     * handler's thread swaps the progress dialog (3) for the info dialog (2). With a non-empty
     * result, the title gains the stream's current song after two line breaks, and a status block
     * lists online state, current and unique listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so a later showDialog(3)
                    // builds a fresh one with its cancel listener.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // AudioResult.empty() is compared by reference and means no stream data. In
                    // that case only the item's title is shown and the status section stays empty,
                    // so onPrepareDialog hides it.
                    if (result != null && result != AudioResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // For example, title "Radio" and song "Tune" with the platform line
                        // separator give "Radio", a blank line, then "Tune". An empty song title
                        // leaves just "Radio".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + nl + nl + result.getSongTitle() :
                                item.title;
                        // A non-zero status selects the online string and zero selects the offline
                        // one. The listener and bitrate lines follow, each on its own line.
                        shoutcastInfo = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += nl;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        shoutcastInfo += nl;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastInfo += nl;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastInfo += nl;
                        shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top; only a restored one reuses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the service's path for
     * it exists on disk. CacheSyncTask calls it from its background thread, and it reads
     * audioCacheService once into a local so every check uses the same reference.
     */
    private boolean isCacheFileExisting(String cachePath) {
        AudioCacheService cacheService = audioCacheService;
        return (cacheService != null && cachePath != null && cachePath.length() > 0 &&
                new File(cacheService.getItemPath(cachePath)).exists());
    }

    /**
     * Returns true for a non-null URL that differs from lastBad7Html. A null URL gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Both buttons share one listener, which tells them apart by its id argument (BUTTON_POSITIVE
     * for OK). Back presses and outside touches go to cancelListener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The dialog is not managed by showDialog, so it is not recreated after a configuration
        // change. The pending fields are the only state that survives.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when refresh is true and the service holds this activity's
     * playlist; otherwise it shows play. Callers pass whether playback is running, for example
     * false on Paused or Stopped and true on Playing.
     */
    private void updatePlayPauseButtons(boolean refresh) {
        boolean isPlaying = refresh && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when the app may not write system settings (API 23 and later). It records the pending
     * request and offers to open the system write-settings screen. The outcome arrives in
     * onActivityResult with request code 50, which then re-enters setAsSound.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionRequestType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app rather than
                                // a generic list.
                                intent.setData(Uri.parse("package:com.brirenex.lguduoanggrek"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles a newly loaded playlist with the service's state before handing it to the
     * service. If the service holds a different playlist, the method returns without touching it.
     * Otherwise the track the service is on is located in mergeInto and made current, the player
     * state is copied, and the service is given mergeInto with start position 0.
     */
    private void mergePlaylist(Playlist mergeInto) {
        if (audioService != null && mergeInto != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                // When the service already holds an equal playlist, nothing needs reconciling
                // beyond the state copy below.
                if (!serviceList.isEqual(playlist)) {
                    // A different playlist in the service is left alone. The early return skips
                    // setPlaylist, so the service keeps its own list.
                    if (!serviceList.isSamePlaylist(mergeInto)) {
                        return;
                    }
                    // Starts from the service's index. If that is -1 or no longer points at the
                    // item the service is playing, the playing item is looked up in the new list,
                    // first by item and then by URI. For example, after a reload that moved the
                    // playing track from position 3 to 5, the index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = mergeInto.indexOf(current);
                            if (index == -1) {
                                index = mergeInto.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves mergeInto's current index as it was
                    // loaded.
                    if (mergeInto.isValidIndex(index)) {
                        mergeInto.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list rows can show it.
                mergeInto.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, which simply hands it this one.
            audioService.setPlaylist(mergeInto);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers may pass an optional message directly.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A defaultColor of -1 means the active color is taken from the toolbar theme's text color; if
     * that theme attribute is missing, the previous activeColor stays. The inactive color is the
     * theme's secondary variant of the active one, or equal to it without a theme. The transport
     * buttons, title and times take the active color, while shuffle and repeat start with the
     * inactive one.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = defaultColor;
            }
        } else {
            activeColor = defaultColor;
        }
        // Starts equal to the active color, so without a toolbar theme both indicators look
        // active.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView imgView = findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imgView = findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550473_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs the final checks before handing the work to SetRingtoneService: external storage
     * mounted, a playlist, a valid index, a track that is not a live stream, and for ringtones a
     * device with telephony. Each failure shows a long toast, naming the sound type where
     * relevant.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no fixed file to install, so they are refused for every
                    // sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the RingtoneManager type travel as
                        // extras. The service reports back through the RINGTONE_SET and ERROR
                        // broadcasts that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the controls, hooks up the buttons and the list, restores the saved dialog and
     * status state, then decides how to obtain the playlist. The order matters: trackInfoActive
     * must be known before loadPlaylist picks its max age, and recyclerView must exist before
     * refreshList runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio550473_activity_title);
        // The controls bar lives in a ViewStub. setInflatedId(NO_ID) keeps the inflated layout's
        // own id, and a null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so content changes need no
        // relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once; later recreations of the fields keep the -1 start and resolve again
        // here.
        if (themeId == -1) {
            themeId = AppHelper.getThemeId(this);
        }
        // true while the track info dialog is shown or being loaded
        boolean trackInfoActive;
        // A fetch that was in flight (GettingTrackInfo) also counts as active, which affects the
        // max age chosen for loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // The title text is shown at once, so the bar is not blank until the service
            // reconnects and updateControls runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the deferred refresh progress and the menu flags so onCreateOptionsMenu
            // rebuilds the toolbar as it was.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means no auto-play. refreshList or the service connection consumes the
            // index.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist
        // and only flags are set here. Otherwise the playlist is loaded or built now.
        if (!Audio550473_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550473_track_types,
                    R.array.Audio550473_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is one day (86,400,000 ms) normally, and 0 while a track info dialog
                // is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Non-expandable tracks are built directly from the resource arrays of files,
                // titles, descriptions and types, with the stored shuffle and repeat modes. The
                // playlist is then shown at once by refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio550473/playlist_12";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio550473_track_files,
                        R.array.Audio550473_track_titles,
                        R.array.Audio550473_track_descriptions,
                        R.array.Audio550473_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The owner class name records which activity built the playlist.
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the saved PlaylistIsExpandable and NeedRefreshAction values are kept;
            // only a fresh start recomputes both in one chained assignment.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio550473_track_types, R.array.Audio550473_track_files);
            }
            // An expansion already running shows the refresh progress now, or defers it through
            // progressStartPending until the menu exists.
            if (Audio550473_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display of the window manager; a null display
        // leaves -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // The argument -1 asks for colors from the toolbar theme. onToolbarSwatchReady may later
        // override them with a derived color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while metadata
     * loads. Both go through the managed dialog API (showDialog and removeDialog), so
     * onPrepareDialog fills them each time they are shown. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // marking the dialog for restore.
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
            case 3:
                // The progress dialog is indeterminate because the fetch reports no progress, only
                // completion.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog, so no info dialog follows for that request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Runs before every show of a managed dialog. For dialog 2 it fills each section from the
     * trackInfo fields; for dialog 3 it starts the fetch that will later replace it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set. Each section's heading, divider line
                // and text are shown or hidden together, and a section is hidden when its value is
                // null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout, when the
                            // description's height is known and the saved offset can be reached.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // If dialog 3 is shown with no pending item, for example restored after the fetch
                // already ended, it is removed, with a toast, on the next loop pass rather than
                // while it is being prepared.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoFailure(this));
                    }
                } else if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URL differs from lastBad7Html.
                    // Otherwise the dialog opens at once with the empty result and no status
                    // block.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // The listener remembers a stream without a usable status page, so it is
                        // not queried again.
                        AudioLoader streamInfoTask = new AudioLoader(new TrackLoadListener(this, item));
                        // The task is stored before execute so a cancel on the progress dialog can
                        // reach it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    // Files and assets get tag metadata. The receiver clears the pending state
                    // before it shows dialog 2.
                    pendingTrackItem = item;
                    final TrackInfoReceiver onComplete = new TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(onComplete);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder. Folder "music" and
                            // uri "a.mp3" open "music/a.mp3", while a null or empty folder uses
                            // the uri alone.
                            String relativePath = item.uri;
                            String subfolder = playlist != null ? playlist.folder : null;
                            if (subfolder != null && !"".equals(subfolder)) {
                                relativePath = subfolder + "/" + relativePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Items that are not assets are read by URI on a StreamMetadataTask that
                        // reports to the same receiver.
                        StreamMetadataTask metadataTask = new StreamMetadataTask(onComplete);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array rather than being fixed in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the base class signals a delayed ad load, the banner is loaded into the same content
     * layout as in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the toolbar menu. Items this switch does not consume go on to the superclass,
     * including the shuffle choices, which leave returnValue false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            // The scroll position is saved before expandPlaylist rebuilds the list, so refreshList
            // can scroll back to it.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            case R.id.share:
                // Share text prefers what a prepared service reports as now playing, plus the
                // current item's shareable URI. Without a prepared service it describes the
                // playlist's current item, and with nothing to describe it names the app.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the text empty.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem liveItem = audioService.getCurrentItem();
                    if (liveItem != null && liveItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += liveItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppHelper.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(sendIntent);
                returnValue = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    returnValue = true;
                }
                break;
            // Stop is sent as an intent carrying the action string the service reports, addressed
            // to the service's own class. The item counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                returnValue = true;
                break;
        }
        // The superclass is consulted only for items this switch did not mark as handled.
        if (returnValue || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu items carry the track index as item id and the action as group id: 1-3 set sounds, 4
     * share, 6 info, 11 download then play, 12 download, 13 cancel download, 14-15 play, 16 pause,
     * 17 stop, 18 reset, 19 delete cached file. Handled groups return true even when a guard exits
     * early. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int requestId;
            PendingIntent pendingIntent;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting system sounds needs write-settings access on API 23 and later.
                        // Without it the user is sent to the settings screen first, and the choice
                        // resumes from onActivityResult.
                        if (canWriteSettings()) {
                            setAsSound(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    AudioItem shareItem = null;
                    Intent sendIntent = null;
                    if (shareEnabled) {
                        int resId = 0;
                        if (playlist != null) {
                            // An index the playlist cannot resolve yields a null item and the
                            // could-not-get-selected-item toast instead of a share.
                            shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String text = describeTrack(shareItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppHelper.getAppName(this, themeId));
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                        }
                        if (resId != 0) {
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem == null) {
                        break;
                    }
                    // The track is stored before showDialog(3), because onPrepareDialog reads it
                    // to start the fetch.
                    pendingTrackItem = infoItem;
                    showDialog(3);
                    break;
                case 11:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem streamItem = playlist.getItem(index);
                    // Only downloadable, non-live tracks can be downloaded and then played.
                    if (streamItem == null ||
                            !streamItem.isDownloadable() || streamItem.type.isLiveStream()) {
                        break;
                    }
                    // The play intent is wrapped in a PendingIntent and handed to the cache
                    // service as the auto-play intent of the download. A second PendingIntent for
                    // loading the playlist travels inside it. Each PendingIntent gets its own
                    // request code from IdGenerator.nextId.
                    requestId = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = streamItem.title;
                    Intent playIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        String playlistId = currentPlaylist.id;
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", playlistId);
                    }
                    playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio550473_PlaylistManager.getActionPrefix());
                    // The title extra is added only when non-empty, so the service receives no
                    // blank title.
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio550473_PlaylistManager.createLoadIntent(this,
                            "Audio550473_playlist.json");
                    pendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                    playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                    pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                    // A null PendingIntent skips the download and shows the unable-to-start-audio
                    // toast.
                    if (pendingIntent != null) {
                        // A bound cache service is called directly. Otherwise an explicit DOWNLOAD
                        // intent starts the service with the same URI, auto-play flag and intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(streamItem.uri,
                                    false,
                                    true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI",
                                    streamItem.uri);
                            downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case 12:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem == null ||
                            !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                        break;
                    }
                    // A plain download has no auto-play: either downloadFile on the bound service
                    // or a DOWNLOAD intent with AUTOPLAY false.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(downloadItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI",
                                downloadItem.uri);
                        downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (playlist == null || audioCacheService == null) {
                        break;
                    }
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(cancelItem.uri);
                    break;
                case 14:
                case 15:
                    // Both groups start the selected row exactly as a tap on the row would.
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the selected row is the current track of the
                    // playlist the service holds. The start position is set to 0 and auto-resume
                    // is turned off before the intent is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pausePlayerIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pausePlayerIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopPlayerIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopPlayerIntent);
                    }
                    break;
                case 18:
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    boolean playlistChanged = false;
                    // For the current track, the player also seeks to 0. For any track, the cache
                    // service's stored value for its URI is set to 0, and the list is redrawn when
                    // either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String cachePath = playlist.getUri(index);
                            audioCacheService.setItemValue(cachePath, 0);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        String cachePath = playlist.getUri(index);
                        audioCacheService.setItemValue(cachePath, 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        // The whole list is redrawn, because the adapter has no single-row update
                        // here.
                        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                        if (adapter1 != null) {
                            adapter1.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    Intent deleteIntent;
                    if (playlist == null) {
                        break;
                    }
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem == null) {
                        break;
                    }
                    // A bound service deletes directly; otherwise a DELETE intent with the URI
                    // starts it.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(deleteItem.uri);
                    } else {
                        deleteIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI",
                                deleteItem.uri);
                        startService(deleteIntent);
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
     * Inflates the options menu. The share action stays always visible when enabled, and the
     * refresh item is kept only when refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered so showRefreshAction can expand it. A progress request
        // made before the menu existed is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens. Any repeat mode not listed selects the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every shuffle mode other than SEQUENTIAL checks the on entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * A tap on a row plays it. Negative indices, such as RecyclerView.NO_POSITION (-1) for a row
     * being removed, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Dispatches control bar taps by view id. Play, pause and stop need a bound service, previous
     * and next work on the list alone when the service is elsewhere, and shuffle and repeat always
     * work.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int index = v.getId();
            Intent pausePlayerIntent;
            Intent stopPlayerIntent;
            if (index == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts its current
                    // track, or index 0 without a playlist. It does nothing until the service is
                    // bound.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (index == R.id.pause) {
                if (audioService != null) {
                    pausePlayerIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pausePlayerIntent);
                }
            } else if (index == R.id.stop) {
                if (audioService != null) {
                    stopPlayerIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopPlayerIntent);
                }
            } else if (index == R.id.prev) {
                // While the service holds this playlist, previous and next go to the service.
                // Otherwise they only move the list's current index and redraw, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    pausePlayerIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(pausePlayerIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (index == R.id.next) {
                if (isPlayingPlaylist()) {
                    stopPlayerIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(stopPlayerIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (index == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (index == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step
                // with a toast.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a valid row. Track info is added in group 6, followed by
     * ringtone, notification, alarm and share when each is enabled. The row index becomes the item
     * id that onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the row resolves to an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices without telephony, matching the check in
            // setAsRingtoneOrSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded so
     * repeated starts do not bind or register twice, and onStop undoes all of them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindingInProgress) {
            bindingInProgress = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed;
            // audioConnection answers the binding.
            Intent intent = new Intent("com.brirenex.lguduoanggrek.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the download state of the playlist's items.
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so only broadcasts sent within this
        // app's process reach them.
        if (audioServiceReceiver == null) {
            final String eventStateChanged = "com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED";
            final String eventNowPlayingTextChanged = "com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String eventPositionChanged = "com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED";
            final String eventTrackChanged = "com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED";
            final String eventError = "com.brirenex.lguduoanggrek.broadcast.ERROR";
            IntentFilter filter = new IntentFilter(eventStateChanged);
            filter.addAction(eventNowPlayingTextChanged);
            filter.addAction(eventPositionChanged);
            filter.addAction(eventTrackChanged);
            filter.addAction(eventError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final String eventRingtoneSet = "com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET";
            final String eventError = "com.brirenex.lguduoanggrek.SetRingtoneService.ERROR";
            IntentFilter filter = new IntentFilter(eventRingtoneSet);
            filter.addAction(eventError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final String eventPlaylistLoaded = "com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String eventPlaylistNotLoaded = "com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String eventPlaylistSaved = "com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String eventPlaylistExpanded = "com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String eventError = "com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.broadcast.ERROR";
            IntentFilter filter = new IntentFilter(eventPlaylistLoaded);
            filter.addAction(eventPlaylistNotLoaded);
            filter.addAction(eventPlaylistSaved);
            filter.addAction(eventPlaylistExpanded);
            filter.addAction(eventError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls in line with whatever service reference is known now. The method
        // runs again when the connection arrives.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services and unregisters the receivers, in that order.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is busy, since an expansion already asks it to save
        // when done.
        if (playlistExpandable && !Audio550473_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The task is cancelled before the cache service is released, because it reads
        // audioCacheService from the activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // The activity also unbinds while a bind is still pending, because bindService was already
        // called and the connection is registered.
        if (audioBound || bindingInProgress) {
            unbindService(audioConnection);
            audioBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the views are looked up again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A darkMutedColor of -1 means no swatch color; otherwise it tints the controls bar
     * background. defaultColor is passed on, where -1 again means the color is derived from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int defaultColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * For expandable playlists, when the user returns to the screen: an EXPANDED status from the
     * manager triggers a new expansion, and a SAVED status reloads with a one-day max age. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus plStatus = Audio550473_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause so refreshList can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * Saves the track info state, the refresh flags and the status text, which onCreate reads back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            // A fetch in progress is saved as the item itself, so onCreate can restore
            // pendingTrackItem and treat track info as active.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is up. Otherwise
        // no offset is stored and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept for a configuration change, and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access is now granted, the
     * pending request resumes in setAsSound, which may still ask for the storage permission;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        setAsSound(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 match the sound types passed to requestPermissions. A grant continues
     * with the stored track index, while a denial does nothing more. The pending request is
     * cleared after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request was interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRequestType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRequestType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRequestType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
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

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the activity's one,
     * keeps the user's shuffle and repeat modes, is merged with the service's state and is
     * redrawn. A missing saved playlist triggers expansion, and an expansion error stops the
     * progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncWithAudioService = false;
            if ("com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is checked before the playlist is replaced, because it compares the
                // service's list with the old one. The service follows along only if it had no
                // list or held the same playlist.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncWithAudioService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio550473_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The manager's static current playlist is taken over, and the modes read
                    // before the swap are written into it, so a loaded file does not override the
                    // user's choice.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once. The expanded path skips this because
                    // the expand intent asks the manager to save after expanding.
                    savePlaylist();
                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // If the service sits paused on this playlist, the time label starts blinking,
                    // as after a connection.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncWithAudioService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio550473_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and valueOf throws if it is not
                // one. Only ERROR_EXPANDING is acted on, by hiding the refresh progress. This
                // local statusText shadows the field of the same name.
                String statusText =
                        intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service holds this
     * activity's playlist. Broadcasts for other playlists are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            // Evaluated once per broadcast; every branch below relies on it.
            boolean playlistLoaded = isPlayingPlaylist();
            if (!playlistLoaded) {
                return;
            }
            if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE");
                intent.getIntExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, the title is blanked unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn on every state change so each track's state in the list matches
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar and are ignored until updateControls or a
                // Stopped event has found one.
                if (seekBar != null) {
                    position =
                            intent.getIntExtra("com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped and the title shows
                // something else, the new text is blanked instead of replacing it.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action)) {
                String errorText =
                        intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * The text is recorded in statusText even when the view is not found, so it still reaches the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Before API 23, the write-settings permission is granted at install and
     * Settings.System.canWrite does not exist, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Creates the PlaylistAdapter on first use, and otherwise swaps in the current playlist. It
     * then restores the scroll, resyncs the cache state and handles a pending auto-play. It does
     * nothing before onCreate has set recyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            int rowLayoutId = R.layout.audio_list_row_audio550473;
            // The adapter gets the activity as context, as item-click listener and as context-menu
            // listener, with the row layout for this screen.
            adapter = new PlaylistAdapter(this,
                    this, this, playlist, rowLayoutId);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Cache state is resynced for every new list, because a CacheSyncTask only walks the
        // playlist it saw.
        syncCache();
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on a different playlist;
            // if it is playing, or paused on this playlist, the request is dropped. Either way the
            // index is consumed here.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Asks the manager to build the playlist from the resource arrays, save it when done and
     * broadcast PLAYLIST_EXPANDED. First, the manager's current playlist is set to one built
     * without tracks, carrying the name, expand mode and the user's shuffle and repeat modes.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550473_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio550473/playlist_12";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio550473_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550473_track_files);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550473_track_titles);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550473_track_descriptions);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550473_track_types);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550473_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result to the shared file, which is
        // why the expanded broadcast does not save again.
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Scrolls to the first fully visible row saved by saveScrollState, or to the top when nothing
     * is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as the activity, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Makes position the current track, gives the service the activity's playlist and sends a play
     * intent for that index. The item is taken from the adapter, so a position the adapter cannot
     * resolve starts nothing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look up the title view again.
            titleView = null;
            // If the service is not bound yet, the activity binds with the same play intent, and
            // the controls update when the connection arrives. Otherwise they update right away.
            if (!audioBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Finds the seek bar again and sets up the control bar from the service. When the service
     * holds this playlist, it enables seeking, sets the range and times from the prepared player,
     * starts the one-second progress updates while playing, and installs the seek listener.
     * Otherwise everything resets to 0:00, the no_track title and the play button.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's title is fetched only when nothing better is shown: no title
                    // view yet, no status text, or the no_track placeholder.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int progress = audioService.getCurrentPosition();
                    // A value of -1 from the player is treated as unknown and shown as 0:00. For
                    // example, a duration of -1 gives a total of 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the update runs on the UI thread one second
                        // later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only user drags seek. Programmatic setProgress calls from the
                                // updater also reach this listener but are filtered out by
                                // fromUser.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        });
                // The pause button is shown only while the player is actually playing.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String caption = getString(R.string.no_track);
                setTrackTitle(caption);
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTime(String t) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(t);
        }
    }

    private void setTotalTime(String t) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(t);
        }
    }

    /**
     * Moves the seek bar and time label to the player's position and reposts itself every 1000 ms
     * while playing. Once playback stops it stops reposting, and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The stored preference comes first. Because loadShufflePref supplies SEQUENTIAL as the
     * default whenever preferences exist, the playlist, service and SEQUENTIAL fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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
     * Same order as getShuffleMode: the stored preference, which defaults to OFF, then the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringValue = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stringValue);
        }
        return mode;
    }

    /**
     * The shuffle mode is stored under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringValue = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stringValue);
        }
        return mode;
    }

    /**
     * A named preferences file, so any code opening the same name sees these modes. This differs
     * from the activity-private getPreferences file used for scroll state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.brirenex.lguduoanggrek.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent starts it; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brirenex.lguduoanggrek.Audio550473.PlaylistManager.action.SAVE",
                null, this, Audio550473_PlaylistManager.class);
        saveIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550473_playlist.json");
        Audio550473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
     * together with the player state and the current track.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the pause
                    // continues.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Receives the bound AudioService through ServiceBinder.serviceRef, then reconciles playlists
     * and indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)
                    binder.serviceRef.get();
            audioBound = true;
            updateControls();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service is given this playlist. A service already on the same playlist
                // keeps its instance, which the activity and adapter adopt so both share one
                // object. A different non-empty playlist in the service is left as it is.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending auto-play or refresh fires here as well as in refreshList, whichever
                // first sees both the playlist and the service, and each clears the request.
                int trackToAutoPlay = autoPlayTrack;
                if (trackToAutoPlay >= 0) {
                    playTrack(trackToAutoPlay);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The audioService reference stays set after a disconnect; only the bound flag drops.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)
                    binder.serviceRef.get();
            cacheBound = true;
            // The cache file is switched first, then mergeAndDelete is called with this screen's
            // file name, and only after both does syncCache read the records.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio550473_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies the current flag and then flips it, so the label alternates
                // between visible and invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
                        View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the label visible, so a blink stopped mid-cycle does not keep the time hidden. It
     * acts only once the time view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh action view as a progress indicator when the menu item exists. Otherwise
     * it sets progressStartPending so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean startPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        }
        progressStartPending = startPending;
    }

    /**
     * Also clears the deferred request, so a menu built later does not start the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Starts the cache sync task once both the cache service and the playlist are there.
     */
    private void syncCache() {
        // Any earlier task is cancelled first, so the new one reads the latest playlist and
        // service.
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * A raw AsyncTask that walks the playlist in the background and brings each cache record in
     * line with the files on disk and with the player. It returns whether anything changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the activity's playlist and services are read through it on the
         * background thread.
         */
        Audio550473 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = this.activity.playlist;
            AudioCacheService cacheService = this.activity.audioCacheService;
            AudioService service = this.activity.audioService;
            boolean updatePlaylistAdapter = false;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                // With a bound player, the current item's record also gets its playback state.
                // Without one, only the disk checks run.
                if (service != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(
                            service.getPlaylist());
                    // For another playlist, current is AudioItem.empty(), and isCurrentItem is
                    // used below only together with isCurrentPlaylist.
                    AudioItem current = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int audioItemCount = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(current);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A record flagged cached loses the flag when caching is off or
                                // its file is gone. A DOWNLOADED record without the flag gains it
                                // if the file is there, and otherwise falls back to NONE. For
                                // example, with the cache disabled and the file present, a cached
                                // record is unflagged and a DOWNLOADED one becomes NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.isCacheFileExisting(cacheItem.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        updatePlaylistAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCacheFileExisting(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatePlaylistAdapter = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started. A PLAYING or STREAMING record that is not
                                // the current track of this playlist becomes STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatePlaylistAdapter = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused. In any other player state it is left alone and
                            // not counted as a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                updatePlaylistAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag and DOWNLOADED records are checked
                    // against the disk, using the same rules as above.
                    int audioCount = this.activity.playlist.size();
                    for (int i = 0; i < audioCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean goodExisting = cacheEnabled && this.activity.isCacheFileExisting(cacheItem.fileName);
                                    if (!goodExisting) {
                                        cacheService.setItemFlag(uri, false);
                                        updatePlaylistAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCacheFileExisting(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatePlaylistAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updatePlaylistAdapter);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updatePlaylistAdapter = (Boolean) obj;
            // Skipped after cancellation, so a replaced task does not redraw the list with its
            // results.
            if (!isCancelled() && updatePlaylistAdapter && this.activity.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = this.activity.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive. SHUFFLE keeps the current icon and
     * tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the indicator and
     * stores it under REPEAT_MODE. A null or empty msg shows no toast, as with the menu choices.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Turning shuffle on reshuffles the activity's playlist, and the service's list as well.
     * Turning it off only sets the mode fields here. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            // The service's list gets the mode even when it is a different playlist from the
            // activity's.
            serviceList.shuffleMode = shuffleMode;
            // avoid shuffling the same list twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

}
