/*
 * Shows one audio playlist in a list with play, pause, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService while showing each track's download state from a
 * bound AudioCacheService. The playlist is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio550462_PlaylistManager, which returns results
 * through local broadcasts and its static current-playlist slot. The playlist field is shared by
 * the UI, the playback service and the cache sync task, and most actions first check that the
 * service holds the same playlist. onStart binds both services and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them.
 */
package com.brirenex.lguduoanggrek;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. Each row's context menu items carry the row position as their item id,
 * and the group id selects the action in onContextItemSelected.
 */
public class Audio550462
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Both are set in onCreate before anything else runs. Many methods call
     * recyclerView.getAdapter() without a null check, so recyclerView must exist before any of
     * them is reached.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from AppHelper.getThemeId,
     * and the share paths pass it to AppHelper.getAppName for the fallback text.
     */
    int themeId = -1;

    /**
     * These track info fields hold the text shown in the track info dialog. onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across recreation so a dialog that was
     * open can be rebuilt with the same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel handlers
     * set it back to false, and onCreate uses it to pick a max age of 0 when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata loader for the track info request. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and showTrackInfo clears it once a result
     * arrives.
     */
    TrackInfoLoader infoTask;
    /**
     * The item whose info is being fetched. Non-null means the progress dialog is in flight. It is
     * saved under GettingTrackInfo, so after recreation onCreate treats the info request as still
     * being restored.
     */
    AudioItem pendingItem;
    /**
     * Compared against an item uri in isDifferentHtml to decide whether a live stream's info is
     * fetched or shown without a query. It is carried across recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Name of the shared preferences file that keeps shuffle and repeat choices. The two keys
     * below hold enum names written with name() and read back with valueOf, so renaming an enum
     * constant makes a saved value unreadable, because valueOf throws IllegalArgumentException on
     * an unknown name.
     */
    private static final String PREFS_NAME = "com.brirenex.lguduoanggrek.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static boolean firstRun = true;

    /**
     * One shared checker for every instance. isParentReachable asks it about this activity with
     * the argument material.
     */
    private static final AndromoActivity.ThemeChecker parentResolver = new AndromoActivity.ThemeChecker();
    /**
     * These values must match the literal ids 2 and 3 that onCreateDialog and onPrepareDialog
     * switch on. A change here without changing those cases would leave the dialogs unbuilt.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Last text written to the track title. Several paths compare it with the no_track string to
     * decide whether the title may be replaced or blanked. It is saved in the instance state and
     * written back to the view in onCreate.
     */
    private String statusText;
    /**
     * -1 means no ringtone request is pending. The type here is the context menu group (1
     * ringtone, 2 notification, 3 alarm), not the type passed to setRingtone. Both fields survive
     * the permission dialogs and are cleared on every decline, cancel or result.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of one already showing instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * The activity's own view of the playlist. It may be swapped for the service's instance in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver, so other code
     * must not keep a stale reference to it.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheDownloadHolder playbackSession;
    /**
     * At most one sync task is kept. syncCache cancels the previous one before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track info dialog, filled by onPrepareDialog, and read in
     * onSaveInstanceState to capture the current scroll offset.
     */
    private View trackInfoView;

    private int toolbarColor;
    /**
     * ARGB colour used until applyThemeColors replaces it. The full tint marks active controls and
     * the secondary tint marks inactive shuffle and repeat states.
     */
    private int tintColor = 0xdfffffff;
    private int secondaryTintColor = 0xdfffffff;

    /**
     * serviceBound becomes true only in onServiceConnected. bindingStarted is set as soon as
     * bindService is called, so onStop unbinds even when the connection never arrived and onStart
     * does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Set to true in onStart right after bindService, before the connection arrives. A disconnect
     * sets it back to false.
     */
    private boolean cacheBound;
    /**
     * Switches for the context menu entries and the share action. Each is checked both when the
     * menu is built and again when an item is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it,
     * and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * View references found lazily. onStop drops trackTitleView and seekBar, and playTrack drops
     * trackTitleView so refreshPlayerUi rewrites the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Created in the constructor. While playback of this playlist is paused it repeatedly toggles
     * the elapsed time view, and stopBlinking ends it.
     */
    private Blinker blinker;

    /**
     * When true the playlist comes from the playlist manager. The activity then saves it in onStop
     * and reloads or expands it in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner once the item has been found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * carried across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity.
     * Runnables posted here, such as the dialog work in showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is used once, by
     * refreshPlaylistView or onServiceConnected, whichever first has both a playlist and a
     * service, and is reset to -1 there.
     */
    private int autoPlayTrack = -1;
    /**
     * A request to start track 0 once a playlist and a service are both present. It is cleared on
     * each path that acts on it.
     */
    private boolean pendingRefresh;
    private Runnable progressRunnable;

    /**
     * Receives the playback service. On connect it refreshes the controls, then reconciles the
     * activity's playlist with the one the service already holds before acting on any pending
     * auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is reached through the binder's serviceRef. Every use
            // afterwards checks audioService for null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they first
            // reflect whatever the service is already playing.
            refreshPlayerUi();

            // Playback of this playlist may already be paused when the activity attaches. The
            // blinker is started so the elapsed time flashes as it does after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this playlist without auto resume. When the service
                // holds the same playlist, the activity adopts the service's instance so the
                // current index and state match what is playing, and the adapter is pointed at it.
                // A different playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play index wins over the pending refresh. Either way the
                // request is consumed here so refreshPlaylistView does not start the track a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The icons are redrawn here because the resolve helpers can fall back to the
            // service's modes, which are only reachable after connecting.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service, switches it to the shared cache file and merges this screen's
     * own cache file into it before the first sync. The switch must happen first so the merged
     * entries land in the shared file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio550462_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The playback session belongs to the cache connection, so it is dropped together with
            // it.
            playbackSession = null;
        }
    };

    /**
     * Alternates on each blinker tick. The time view is shown when true and hidden when false.
     */
    private boolean blinkVisible = false;

    /**
     * Builds the two runnables once per instance. They reach fields through the enclosing
     * activity, so they see the current views and service at the time they run.
     */
    public Audio550462() {
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // Refreshes the seek bar and elapsed time once, then posts itself again after 1000
                // ms only while the service reports playing. A pause or stop therefore ends the
                // loop without an explicit removal. A position of -1 shows 0:00.
                int seekPosition;
                if (audioService != null) {
                    if (seekBar != null) {
                        seekPosition = audioService.getCurrentPosition();

                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds a one-line description of an item. With title Song, artist A, album B and year Y it
     * yields Song (A, B, Y). Title only gives Song. An item with a shareable uri gets a space and
     * the uri appended. With no title the uri alone is used, and with neither the result is empty.
     */
    private static String formatItemText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists. The details are
                // joined by comma and space in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        final String withArtist = details + artist;
                        if (hasAlbum) {
                            details = withArtist + ", " + album;
                        } else {
                            details = withArtist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        // title is reused as a temporary here. With album B and year Y but no
                        // artist this produces Song (B, Y).
                        title = details + album;
                        details = title;
                        if (hasYear) {
                            details = title + ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // The uri is added after the closing parenthesis, so Song (A) with uri U becomes
                // Song (A) U.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text;
    }

    /**
     * Saves the choice, then checks WRITE_EXTERNAL_STORAGE, where 0 is
     * PackageManager.PERMISSION_GRANTED. When granted, the ringtone is set and the pending fields
     * are cleared. Otherwise a rationale dialog or a direct request follows. The request code is
     * the menu type, so onRequestPermissionsResult can map it back.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat
                .checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {

            // The menu types 1, 2 and 3 map to setRingtone types 1, 2 and 4, which
            // ringtoneTypeName names ringtone, notification sound and alarm sound.
            switch (this.pendingRingtoneType) {
                case 1: {
                    this.setRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(this.pendingTrackIndex, 4);
                    break;
                }
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;

        } else {

            // The rationale dialog appears only when the platform reports that the user already
            // declined once. Otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code carries the pending menu type (1 to 3),
                                        // matching the cases in onRequestPermissionsResult. The
                                        // track index stays in pendingTrackIndex until that result
                                        // arrives.
                                        ActivityCompat.requestPermissions(Audio550462.this, new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio550462.this.pendingRingtoneType);
                                        return;
                                    // Cancel or any other button drops the pending request, so a
                                    // later permission result cannot set a ringtone the user
                                    // abandoned.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio550462.this.pendingRingtoneType = -1;
                                        Audio550462.this.pendingTrackIndex = -1;
                                        return;
                                    default:
                                        Audio550462.this.pendingRingtoneType = -1;
                                        Audio550462.this.pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio550462.this.pendingRingtoneType = -1;
                                Audio550462.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        }
    }

    /**
     * Starts the cache sync task once both the cache service and the playlist are there.
     */
    private void syncCache() {
        if (this.audioCacheService != null && this.playlist != null) {
            if (this.cacheSyncTask != null) {
                // cancel(true) asks the old task to stop. Its item loop checks isCancelled on each
                // step, and its onPostExecute skips the redraw once cancelled.
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Asks the playlist manager service to load the saved json. The age limit is passed through:
     * onCreate passes 0 when track info is being restored and one day (86400000 ms = 24 × 60 × 60
     * × 1000) otherwise. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeInMillis) {
        final Intent intent = new Intent(
                "com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.action.LOAD",
                null, this, Audio550462_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME",
                "Audio550462_playlist.json");
        intent.putExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        this.startService(intent);
    }

    /**
     * Clears the running task and pending item at once, then posts the dialog work to the handler
     * so showDialog and removeDialog run on the handler's thread. Callers may pass
     * AudioResult.empty() to show only the item's own title and description.
     */
    void showTrackInfo(final AudioItem item, final AudioResult audioResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String trackInfoShoutcast;
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a fresh one through onCreateDialog.
                    Audio550462.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    // A real result adds the stream's song title under the item title after two
                    // line separators, for example Radio, blank line, Tune. The status block lists
                    // online state, current and unique listeners, peak, max and bitrate, one per
                    // line.
                    if (audioResult != null && audioResult != AudioResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        Audio550462.this.trackInfoTitle = ((audioResult
                                .getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + audioResult.getSongTitle()) : item.title);
                        trackInfoShoutcast = (Audio550462.this.getString((audioResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Audio550462.this.getString(R.string.metadata_current_listeners,
                                audioResult.currentListeners, audioResult.uniqueListeners) + lineSeparator
                                + Audio550462.this
                                .getString(R.string.metadata_peak_listeners, audioResult.peakListeners) + lineSeparator
                                + Audio550462.this
                                .getString(R.string.metadata_max_listeners, audioResult.maxListeners) + lineSeparator
                                + Audio550462.this.getString(R.string.metadata_bitrate, audioResult.bitrate));
                    } else {
                        Audio550462.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    Audio550462.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections for this dialog.
                    Audio550462.this.trackInfoArtist = "";
                    Audio550462.this.trackInfoAlbum = "";
                    Audio550462.this.trackInfoYear = "";
                    Audio550462.this.trackInfoDescription = item.description;
                    // A new dialog starts at the top. Only a restored dialog keeps a saved scroll
                    // offset.
                    Audio550462.this.trackInfoScrollY = 0;
                    Audio550462.this.showingTrackInfo = true;
                    Audio550462.this.showDialog(DIALOG_ID_TRACK_INFO);
                    Audio550462.this.isDifferentHtml(item.uri);
                }
            });
        }

    }

    /**
     * Sequential mode resets the drawable and uses the secondary tint. Shuffle keeps the current
     * drawable with the full tint. Any other value resets the drawable with the secondary tint and
     * returns early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryTintColor;
                    break;
                case SHUFFLE:
                    color = this.tintColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist and then to the service's playlist. The service
     * copy is shuffled only if its order differs from the activity copy, so after adoption, when
     * both are the same instance, it is not shuffled twice. The mode is persisted and a non-empty
     * message is shown as a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so resolveShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Off uses the plain repeat icon in the secondary tint, one-track uses the repeat-one icon and
     * all-tracks the plain icon, both in the full tint. Any other value falls back to the plain
     * icon in the secondary tint and returns early.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryTintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.tintColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.tintColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the activity's playlist. The choice is persisted so
     * resolveRepeatMode returns it, and a non-empty message is toasted.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Returns true for any non-null uri that differs from lastBadHtml. A null uri gives false, and
     * a null lastBadHtml makes every non-null uri different.
     */
    private boolean isDifferentHtml(final String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Resolves the cache file name through the cache service's item path. It returns false when
     * the service is gone or the name is null or empty.
     */
    private boolean cachedFileExists(final String fileName) {
        final AudioCacheService cacheService = this.audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service already holds exactly the activity's playlist, the new playlist
                // is handed over without re-selecting an index. A different playlist that is not
                // the same as the new one causes an early return, leaving the service untouched.
                if (!servicePlaylist.isEqual(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item
                    // being played. Otherwise the item is looked up in the new playlist by
                    // identity and then by uri. For example, if the played uri moved from row 2 to
                    // row 5, index becomes 5. If nothing matches, the index stays -1 and is not
                    // applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new playlist reports the state the service is
                // in, which saveListPosition later persists.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The builder carries no tracks. The resource array ids are sent with the intent, and the
     * built playlist is parked with setCurrentPlaylist before startService. The spinner stops on
     * PLAYLIST_EXPANDED, or on ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio550462_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio550462/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.resolveShuffleMode();
        builder.repeatMode = this.resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio550462_PlaylistManager.setCurrentPlaylist(builder.build());

        // Each resource array id is sent rather than its contents, and the manager reads the
        // arrays itself.
        intent.putExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550462_track_files);
        intent.putExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550462_track_titles);
        intent.putExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550462_track_descriptions);
        intent.putExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550462_track_types);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME",
                "Audio550462_playlist.json");
        // The expanded result is saved under the same json file that loadPlaylist reads, so a
        // later load can reuse it.
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        // If the options menu has not been built yet, the spinner is deferred through
        // progressPending.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as its row-click and context-menu
     * listener, or points the existing adapter at the current playlist. It then restores the
     * scroll, resyncs cache state and handles any pending auto-play once a service is bound.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio550462));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        this.syncCache();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // The test reads isStopped() || (isPaused() && !samePlaylist). So a stopped service,
            // or one paused on a different playlist, starts the track, while playback of this same
            // playlist that is paused is not restarted.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            // The auto-play request is consumed even when it did not start playback, so it acts at
            // most once.
            this.autoPlayTrack = -1;
        } else {
            if (!this.pendingRefresh) {
                return;
            }
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        }
        // Both branches end here with pendingRefresh cleared.
        this.pendingRefresh = false;
    }

    /**
     * Selects the index on the activity's playlist before handing the playlist to the service, so
     * the service sees the chosen track. Nothing is sent unless the adapter has an item at that
     * index and a service exists. trackTitleView is dropped so refreshPlayerUi rewrites the title
     * for the new track.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingStarted = true;
                // When not yet bound, the UI refresh happens in onServiceConnected instead of
                // here.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerUi();
        }
    }

    /**
     * This file has a fixed name, so shuffle and repeat choices outlive the activity. The list position goes through getPreferences instead, which is keyed by the
     * activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because the read supplies OFF as the default, a missing key still
     * yields OFF. The playlist, then the service, then OFF are used only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as the repeat mode: the saved value, then the playlist, then the service, then
     * SEQUENTIAL. A missing key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(Audio550462.REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(Audio550462.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preferences file, defaulting to 0, and scrolls the
     * list there. Nothing happens before the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        int firstVisible;
        if (prefs != null) {
            firstVisible = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). When a playlist
     * exists it also stores the player state name and the current track index.
     */
    private void saveListPosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is attached and it holds the same playlist as this screen. Most
     * control paths use this to decide between acting through the service and acting on the local
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android M. Earlier versions have no runtime
     * write-settings check, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * phone is the telephony service name. getPhoneType returns 0 (PHONE_TYPE_NONE) on devices
     * without voice, which counts as no telephony. A missing manager is treated as having
     * telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager systemService = (TelephonyManager) this.getSystemService("phone");
        return systemService == null || systemService.getPhoneType() != 0;
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu item does not exist
     * yet, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean progressPending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
        this.progressPending = progressPending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Looks up the seek bar again on every call, since onStop drops it. With the service on this
     * playlist it enables seeking, sets max and position from the service once prepared, starts
     * the progress loop while playing and installs the drag listener. Otherwise every control is
     * reset to 0:00 and no_track.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten only when there is no cached title view or the current
                // status is empty or no_track, so an error message set by a broadcast is not
                // overwritten on each refresh.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                this.setCurrentTimeText(positionText);
                final int duration = this.audioService.getDuration();
                String durationText;
                if (duration != -1) {
                    durationText = TimeFormatter.format(duration);
                } else {
                    durationText = "0:00";
                }
                this.setTotalTimeText(durationText);
                if (this.audioService.isPlaying()) {
                    // Starts the once-per-second update loop. It keeps posting itself only while
                    // the service is playing.
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek the player, and only while the service still holds this
            // playlist. Programmatic updates from the progress loop have fromUser false and are
            // ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio550462.this.audioService != null) {
                        if (Audio550462.this.isPlayingThisPlaylist()) {
                            Audio550462.this.audioService.seekTo(progress);
                        }
                        Audio550462.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            // No service, or a service on another playlist: the controls are reset and the rows
            // are redrawn so no row still shows a playing state.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is parked with setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.action.SAVE", null, this, Audio550462_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550462_playlist.json");
        Audio550462_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blinker and forces the time view visible, since blinking may have stopped while it
     * was hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored. Any other position starts that track through playTrack.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, since a phone ringtone means nothing on a
        // device without voice.
        if (this.showRingtoneOption && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationOption) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmOption) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareOption) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio550462_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The answer comes from the shared ThemeChecker with the theme name material.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio550462.parentResolver.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wraps formatItemText in the listening_to string. A null item gives the string with an empty
     * argument, not an empty result.
     */
    String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = formatItemText(audioItem);
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * 50 is the request code used when opening the write-settings screen. On return, a granted
     * permission continues a pending ringtone request into the storage permission step. A denial
     * drops it. super runs for every request code.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRingtoneType == -1 || this.pendingTrackIndex == -1) {
                        break;
                    }
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity playlist to the service and starts its current index, or 0 without a
     * playlist, with player type 0. Pause and stop are plain service actions. Previous and next go
     * through the service when it plays this playlist, and otherwise move the local selection and
     * redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                eventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, each step with its own toast.
            if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // An item id of -1 carries no row position, so the item is passed to super. Otherwise the
        // group id selects the action and the item id is the playlist index.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Setting pendingItem before showDialog is required: onPrepareDialog reads
                        // it to decide what to fetch.
                        this.pendingItem = audioItem;
                        this.showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm need write-settings first. Only once that is
            // granted does the storage permission step in setRingtoneWithPermission run.
            case 1: {
                if (this.showRingtoneOption) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.showNotificationOption) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.showAlarmOption) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.showShareOption) {
                    // Shares the item's formatted text as plain text. An empty text falls back to
                    // listening_to with the app name. A missing item or playlist shows a toast
                    // instead.
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppHelper.getAppName(this, this.themeId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download then play: only for downloadable, non-live items. A pending play intent
            // carries the track index, playlist id, manager prefix, title and a nested pending
            // load intent, so the service can reload the playlist and start this track after the
            // download finishes.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent gets a fresh id as its request code. PendingIntents
                        // that differ only in extras but share a request code resolve to the same
                        // one, so distinct codes keep each download's autoplay intent separate.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX", Audio550462_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio550462_PlaylistManager.createLoadIntent(this, "Audio550462_playlist.json");
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts it with the same pending autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        // Reached only when no PendingIntent was returned. The download is not
                        // started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download without autoplay, under the same downloadable and not-live rule. It uses
            // the bound service when present and otherwise starts the cache service with AUTOPLAY
            // false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                            break;
                        }
                        final Intent downloadIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service. Without one the request is dropped.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups start the row's track like a plain row click.
            case 14:
            case 15: {
                this.playTrack(itemId);
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the service's current track of this same
                // playlist. The start position and auto resume are reset first.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Stop uses the same guard as pause: it acts only on the service's current track of
            // this playlist.
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restart from zero: for the service's current track of this playlist it seeks to 0
            // and resets the stored cache value. For any other row only the stored value is reset,
            // and only with a bound cache service. The rows are redrawn only if something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                            break;
                        }
                        final Intent deleteIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group returns true. Only the unknown groups above defer to super.
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, the recycler
     * exists before anything that reads its adapter, and the instance state is restored before the
     * playlist source is chosen, since it decides the load age and whether the playlist is
     * expandable.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio550462_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout. If inflate
            // returns nothing the stub is hidden.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // recyclerView is dereferenced here without a check, so the layout must contain the
        // recycler id.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppHelper.getThemeId(this);
        }

        boolean restoringTrackInfo = false;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A pending info request also counts as restoring track info, so the playlist is
            // loaded with a max age of 0 in that case too.
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack defaults to -1 when the extra is absent, meaning no track is started.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingRefresh = false;
        // If the manager is not already loading, an expandable playlist is loaded asynchronously
        // and a fixed one is built right away from the four resource arrays and shown. If a load
        // is in progress nothing new is started, and the spinner resumes only if that load is
        // expanding.
        if (!Audio550462_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio550462_track_types, R.array.Audio550462_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0L;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    // One day in milliseconds. It is used only when no track info is being
                    // restored, and restoring passes 0.
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio550462/playlist_6";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio550462_track_files,
                        R.array.Audio550462_track_titles,
                        R.array.Audio550462_track_descriptions,
                        R.array.Audio550462_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.resolveShuffleMode();
                tracksBuilder.repeatMode = this.resolveRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed. On recreation the values restored from the
            // bundle are kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio550462_track_types,
                        R.array.Audio550462_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio550462_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // window is the WindowManager service name. The rotation is recorded once here.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no colour was supplied, so the tint is taken from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Track info builds a fresh view and keeps it in trackInfoView for onPrepareDialog. OK and
     * cancel both clear showingTrackInfo. The progress dialog cancels its loader and removes
     * itself on cancel, so the next request recreates it and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio550462.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio550462.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio550462.this.infoTask != null) {
                            Audio550462.this.infoTask.cancel(true);
                            Audio550462.this.infoTask = null;
                            Audio550462.this.pendingItem = null;
                            // The dialog is removed only when a loader was running. Once
                            // showTrackInfo has cleared infoTask, showTrackInfo removes the dialog
                            // itself.
                            Audio550462.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Keeps the share item as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) when sharing is
     * enabled, or removes it. The refresh item is kept and its deferred spinner replayed only when
     * needed. Otherwise it is removed and the reference is cleared so the spinner helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The loader is cancelled and the service reference dropped before super, so late callbacks
     * find no task and no service.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow menu items. Anything not marked handled falls through to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before expanding so refreshPlaylistView can scroll back
            // to it.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat menu entries need a playlist. Without one they are not handled and fall
            // through to super.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // While the service is prepared, the service's now-playing text is used unless it is
            // empty or no_track, with the current item's shareable uri appended. Otherwise the
            // playlist's current item is formatted. An empty result falls back to listening_to
            // with the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppHelper.getAppName(this, this.themeId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries apply the mode and leave the result to super.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground, so restoreListPosition
     * can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * The track info dialog fills each section, showing heading, divider and text when its value
     * is non-empty and hiding all three otherwise. The progress dialog starts the fetch: a live
     * stream uses AudioLoader unless its uri equals lastBadHtml, and other items read metadata
     * from an asset descriptor or from the uri.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle;
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    } else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the dialog's layout
                            // pass. Scrolling earlier would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio550462.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            // Without an item there is nothing to fetch, so the error runnable is posted instead.
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Audio550462_TrackInfoErrorRunnable(this));
                }
            } else if (item.type.isLiveStream()) {
                if (this.isDifferentHtml(item.uri)) {
                    this.pendingItem = item;
                    final AudioLoader streamInfoTask = new AudioLoader(new Audio550462_TrackDownloadListener(this, item));
                    this.infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { item.uri });
                } else {
                    this.showTrackInfo(item, AudioResult.empty());
                }
            } else {
                this.pendingItem = item;
                // The callback receives this activity and the item, and the loaders report through
                // it.
                final TrackInfoListener trackInfoLoaderListener = new Audio550462_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoLoaderListener);
                    this.infoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist's folder joined with the uri. For
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". An empty or
                        // null folder uses the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        // On failure the dialog still opens, posted to the UI thread, with the
                        // item title and description only.
                        if (this.handler != null) {
                            this.handler.post(new Audio550462_ShowTrackRunnable(this, item));
                        }
                    }
                } else {
                    final StreamMetadataTask metadataTask = new StreamMetadataTask(trackInfoLoaderListener);
                    this.infoTask = metadataTask;
                    metadataTask.execute(new String[] { item.uri });
                }
            }
        }
    }

    /**
     * Marks the shuffle and repeat sub-menu entries that match the resolved modes. A repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending menu type 1 to 3, mapped to setRingtone types 1, 2 and 4. A
     * grant (0) sets the ringtone. An empty result, as when the prompt is interrupted, does
     * nothing. The pending fields are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the ad is refreshed and the manager's last status decides what
     * happens: EXPANDED runs the expansion again, and SAVED reloads with a one-day age limit. Any
     * other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio550462_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded for the configuration change in progress. onPause sets it back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is taken from the live dialog
     * view, and pendingItem is stored only when a request is in flight.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again each time the screen starts.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // bindingStarted stops a second bind while the first connection is still pending. The
        // intent asks for START with player type 0.
        if (!this.serviceBound && !this.bindingStarted) {
            this.bindingStarted = true;
            final Intent intent = new Intent("com.brirenex.lguduoanggrek.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the download state of the playlist's items.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            this.cacheBound = true;
        }
        // Each receiver is registered only when absent, so repeated onStart calls without onStop
        // do not register it twice.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirenex.lguduoanggrek.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // The UI is refreshed now even without a service. The controls show the reset state until
        // onServiceConnected refreshes them again.
        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the sync task, unbinds both services (the playback one even if its connection is
     * still pending), unregisters the receivers, drops the cached views and collapses the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio550462_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.serviceBound || this.bindingStarted) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindingStarted = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no background colour, which leaves the controls background as it is. The foreground
     * colour is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The view is looked up on first use and kept. A missing view makes the call do nothing.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the elapsed time, for the total duration view.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Stores the pending choice and asks for confirmation. OK (-1) opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles. Cancel (-2),
     * any other button or dismissal drops the pending choice.
     */
    private void requestWriteSettingsPermission(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brirenex.lguduoanggrek"));
                                Audio550462.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case -2: {
                                Audio550462.this.pendingRingtoneType = -1;
                                Audio550462.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio550462.this.pendingRingtoneType = -1;
                                Audio550462.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio550462.this.pendingRingtoneType = -1;
                        Audio550462.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream.
     * Telephony is needed only for type 1. A request that passes every check sends the item, the
     * playlist folder and the type to SetRingtoneService. Each failure shows its own toast.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (this.hasTelephony() || ringtoneType != 1) {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers tell them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * With -1 the tint becomes the text colour of the toolbar theme, or keeps its previous value
     * if the theme attribute is missing. Any other value is used directly. The secondary tint is
     * derived from the theme and the tint, or equals the tint without a theme, and is applied to
     * the shuffle and repeat icons.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        this.secondaryTintColor = this.tintColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.tintColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.tintColor);
        }
        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.tintColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.tintColor);
        }
    }

    /**
     * Evaluates to audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the setRingtone types 1, 2 and 4. Any other value throws
     * IllegalArgumentException; for example 3 gives Invalid type: 3. So callers must pass the
     * mapped type, not the menu group.
     */
    private String ringtoneTypeName(final int type) {
        int stringId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
            case 4: {
                stringId = R.string.alarm_sound;
                break;
            }
            case 2: {
                stringId = R.string.notification_sound;
                break;
            }
            case 1: {
                stringId = R.string.ringtone;
                break;
            }
        }
        return this.getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons against no_track
     * still see the latest text.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: 8 is View.GONE and 0 is View.VISIBLE. Pause shows
     * only when the caller says playing and the service also holds this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int visibility;
            if (showPause) {
                visibility = 8;
            }
            else {
                visibility = 0;
            }
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int pauseVisibility;
            if (showPause) {
                pauseVisibility = 0;
            }
            else {
                pauseVisibility = 8;
            }
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist. STATE_CHANGED maps each
     * playback state to title, button, seek bar and blink updates and then redraws the rows. The
     * other actions update the position, the now-playing text or the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!Audio550462.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE");
                intent.getIntExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name. valueOf throws on a null or
                // unknown value.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio550462.this.audioService != null) {
                            Audio550462.this.setTrackTitle(Audio550462.this.audioService.getNowPlayingText());
                        }
                        Audio550462.this.updatePlayPauseButtons(true);
                        Audio550462.this.stopBlinking();
                        if (Audio550462.this.seekBar != null) {
                            Audio550462.this.seekBar.setProgress(0);
                        }
                        Audio550462.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio550462.this.seekBar == null) {
                            Audio550462.this.seekBar = (SeekBar) Audio550462.this.findViewById(R.id.seekbar);
                        }
                        if (Audio550462.this.seekBar != null) {
                            Audio550462.this.seekBar.setProgress(0);
                        }
                        Audio550462.this.setCurrentTimeText("0:00");
                        Audio550462.this.updatePlayPauseButtons(false);
                        Audio550462.this.stopBlinking();
                        // Stopping blanks the title unless it already says no_track, so that
                        // string stays visible.
                        if (Audio550462.this.statusText != null && !Audio550462.this.statusText.equals(Audio550462.this.getString(R.string.no_track))) {
                            Audio550462.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio550462.this.refreshPlayerUi();
                        Audio550462.this.updatePlayPauseButtons(true);
                        Audio550462.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio550462.this.updatePlayPauseButtons(false);
                        if (Audio550462.this.blinker != null) {
                            Audio550462.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio550462.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio550462.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    final int intExtra = intent.getIntExtra("com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);
                    Audio550462.this.seekBar.setProgress(intExtra);
                    Audio550462.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes no_track. Non-empty text is blanked while the service
                // is stopped, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (Audio550462.this.audioService != null && Audio550462.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio550462.this.statusText != null && !Audio550462.this.statusText.equals(Audio550462.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio550462.this.getString(R.string.no_track);
                }
                Audio550462.this.setTrackTitle(text);
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (errorMessage != null) {
                    Audio550462.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the service
     * is playing. It runs in the background and returns a Boolean, and onPostExecute redraws the
     * rows only when something changed. activity must be set before execute, as syncCache does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio550462 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            final AudioCacheService cache = this.activity.audioCacheService;

            if (this.activity.playlist != null && cache != null) {
                final boolean cachingEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With a service the loop also updates playback states. The current item is
                // compared against AudioItem.empty() when the service is on another playlist, so
                // no row counts as current.
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (cache.containsItem(uri)) {
                                final CacheItem cacheItem = cache.getItem(uri);
                                // An entry marked cached is cleared when caching is off or its
                                // file is gone. An unmarked entry in the DOWNLOADED state is
                                // marked cached if its file exists, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        cache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the entry fetched above. Queued entries
                                // start downloading when auto download is on. Playing or streaming
                                // entries that are not the service's current track are set to
                                // STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused. A stopped service leaves its state
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, and every entry it
                    // touches counts as a change.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (cache.containsItem(uri)) {
                                final CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * saved shuffle and repeat modes and push it to the service. NOT_LOADED falls back to
     * expanding. An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated if it has no
                // playlist or holds the same playlist as the old one.
                boolean updateService = false;
                if (Audio550462.this.audioService != null) {
                    final Playlist servicePlaylist = Audio550462.this.audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        updateService = servicePlaylist.isSamePlaylist(Audio550462.this.playlist);
                    } else {
                        updateService = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = Audio550462.this.resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio550462.this.resolveShuffleMode();

                final Playlist loadedPlaylist = Audio550462_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio550462.this.playlist = loadedPlaylist;
                    // The loaded playlist carries its own modes. The saved preferences are applied
                    // over them so the user's last choice wins.
                    Audio550462.this.playlist.repeatMode = repeatMode;
                    Audio550462.this.playlist.shuffleMode = shuffleMode;
                    Audio550462.this.syncServicePlaylist(Audio550462.this.playlist);
                    Audio550462.this.refreshPlaylistView();
                    Audio550462.this.updateShuffleIcon(Audio550462.this.resolveShuffleMode());
                    Audio550462.this.updateRepeatIcon(Audio550462.this.resolveRepeatMode());
                    // The adopted playlist is written back to the json file right after loading.
                    Audio550462.this.savePlaylist();
                    if (updateService) {
                        Audio550462.this.audioService.setPlaylist(Audio550462.this.playlist);
                        Audio550462.this.audioService.startPosition = 0;
                    }
                    Audio550462.this.refreshPlayerUi();
                    // Blinking resumes when the service is paused on this playlist, matching the
                    // state shown after a Paused broadcast.
                    if (Audio550462.this.audioService != null && Audio550462.this.isPlayingThisPlaylist() && Audio550462.this.audioService.getState() == AudioService.PlaybackState.Paused &&
                            Audio550462.this.blinker != null) {
                        Audio550462.this.blinker.start();
                    }
                }
            }
            else if ("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio550462.this.expandPlaylist();
            }
            else if ("com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving, since the expand request already asked
                // the manager to save after expanding.
                boolean updateService = false;
                if (Audio550462.this.audioService != null) {
                    final Playlist servicePlaylist = Audio550462.this.audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        updateService = servicePlaylist.isSamePlaylist(Audio550462.this.playlist);
                    } else {
                        updateService = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = Audio550462.this.resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio550462.this.resolveShuffleMode();
                final Playlist expandedPlaylist = Audio550462_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio550462.this.playlist = expandedPlaylist;
                    Audio550462.this.playlist.repeatMode = repeatMode;
                    Audio550462.this.playlist.shuffleMode = shuffleMode;
                    Audio550462.this.syncServicePlaylist(Audio550462.this.playlist);
                    Audio550462.this.refreshPlaylistView();
                    Audio550462.this.updateShuffleIcon(Audio550462.this.resolveShuffleMode());
                    Audio550462.this.updateRepeatIcon(Audio550462.this.resolveRepeatMode());
                    if (updateService) {
                        Audio550462.this.audioService.setPlaylist(Audio550462.this.playlist);
                        Audio550462.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded playlist is available.
                Audio550462.this.stopRefreshAnimation();
            }
            else if (!"com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.brirenex.lguduoanggrek.Audio550462.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status does nothing. A status that is not a PlaylistStatus name makes
                // valueOf throw.
                final String stringExtra = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio550462.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brirenex.lguduoanggrek.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
