/*
 * Android activity that shows an audio playlist in a RecyclerView under a control bar with play,
 * pause, skip, shuffle, repeat and a seek bar, and plays tracks through a bound AudioService. The
 * playlist is built from resource arrays in onCreate or, when those arrays need expanding,
 * requested from Audio550474_PlaylistManager, whose broadcasts come back through
 * PlaylistManagerReceiver and replace the playlist field. onStart binds the audio and cache
 * services and registers local receivers, and onStop undoes all of it, so the service fields are
 * only live between the two calls. Row context menus offer track info, sharing and setting sounds,
 * and CacheSyncTask reconciles cache records in the background.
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
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio550474 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the SharedPreferences file behind getPrefs, which stores the REPEAT_MODE and
     * PLAYLIST_MODE choices; the list scroll position goes to getPreferences instead, a separate
     * per-activity file.
     */
    private static final String PREF_KEY = "com.brirenex.lguduoanggrek.AudioActivity";
    /**
     * Sound-type codes sent to SetRingtoneService as the RINGTONE_TYPE extra and turned into
     * display names by soundTypeName, which throws for any value other than these three.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;
    /**
     * Theme id used only to look up the app name for share text; -1 until onCreate fills it from
     * AppHelper.getThemeId.
     */
    int appId;

    /**
     * Catalog file named in every load, save and expand request and in the reload intent built for
     * queued downloads, so all of them read and write the same stored playlist.
     */
    private static final String CATALOG_FILE = "Audio550474_playlist.json";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * parked sound request.
     */
    private static final int RESULT_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed-dialog API: showDialog creates each dialog once through onCreateDialog
     * and refills it in onPrepareDialog on every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. A menu entry carries its action in the group id and the row position
     * in the item id, and onContextItemSelected splits the two apart.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Further group ids that onContextItemSelected handles; onCreateItemContextMenu in this class
     * adds entries for none of them.
     */
    private static final int CONTEXT_MENU_ENQUEUE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Permission request codes, also kept in pendingRequestCode; checkStoragePermissionAndSet and
     * onRequestPermissionsResult each map 1, 2 and 3 to the ringtone, notification and alarm sound
     * types.
     */
    private static final int PERMISSION_WRITE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_ALARM = 3;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager; it
     * switches onCreate to a managed load and makes onStop save and onRestart reload. Kept across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Set when refresh progress is requested before the options menu exists, so
     * onCreateOptionsMenu can replay it once refreshItem is found.
     */
    private boolean refreshSpinning;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needsRefresh;

    private static boolean firstRun = true;

    /**
     * State of the track-info dialog, saved in onSaveInstanceState and read back in onCreate so
     * onPrepareDialog can rebuild the same content after recreation, including the description's
     * scroll offset.
     */
    boolean showingInfo;
    private View trackInfoView;
    /**
     * Track whose info lookup is in progress; a non-null value after restore makes onCreate
     * request the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader infoTask;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;

    /**
     * Last text given to setTrackTitle, compared against the no_track string in several places and
     * saved as StatusText.
     */
    private String trackTitle;

    /**
     * Stream URL compared by hasNewInfoUrl to decide whether a live stream needs a fresh lookup;
     * saved and restored with the instance state, and volatile so a write on one thread is seen by
     * reads on another.
     */
    volatile String lastInfoUrl;

    private int toolbarColor;

    private Playlist playlist;
    /**
     * Auto-play requests: autoPlayTrack comes from the AutoPlayTrack intent extra, -1 meaning
     * none, and autoPlayPending asks for track 0. Whichever of the service connection and
     * refreshPlaylistAdapter first finds both a playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Bound player service. bindRequested is set when bindService is called, before the connection
     * arrives, so onStart does not bind twice; onStop unbinds when either flag is set.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * Cache service holding each track's download record; cacheBound is set from bindService's
     * return value and again on connection.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheDownloadHolder activeTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only the newest sync task is kept; syncCache cancels the previous one before starting
     * another.
     */
    private CacheSyncTask cacheTask;

    /**
     * Toggles the current-time text between visible and invisible each time its runnable is run,
     * which makes the time flash while paused.
     */
    private Blinker titleBlinker;

    /**
     * Shared by every instance of the activity and consulted by isParentReachable.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Single reused toast, so a new mode message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;

    private int activeColor = -536870913;
    private int accentColor = -536870913;

    private boolean serviceBindPending = false;

    /**
     * Switches for the per-row context menu; the sound and share switches gate both adding the
     * entry and acting on it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Decides whether the options menu's share action is shown on the toolbar or removed.
     */
    private boolean shareMenuAllowed = true;

    /**
     * Visibility the blinker applies next; flipped after each application.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Sound request waiting for a permission answer: the request code and the row position. -1 in
     * both means none; each exit of the permission flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Re-read from the podcast preferences on every onStart; STREAM until then.
     */
    private PlayerType playerType;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    /**
     * Views found lazily by the setters below; onStop clears titleView and seekBar, and
     * playTrackAt clears titleView, so they are looked up again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Play and pause occupy the same spot; updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the blinker with a runnable that touches the time view only once it has been found.
     * appId starts at -1 so onCreate knows to fetch it.
     */
    public Audio550474() {
        titleBlinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        appId = -1;
        playerType = PlayerType.STREAM;
    }

    /**
     * Compares against the value Environment.MEDIA_MOUNTED holds; any other state, such as removed
     * or shared, counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 WRITE_SETTINGS is a special permission the user grants on a system screen; below
     * that it comes with the manifest, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean retval = false;

        if (Build.VERSION.SDK_INT >= 23) {
            retval = Settings.System.canWrite(this);
        } else
            retval = true;

        return retval;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only a phone type of
     * PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, reports no telephony. Ringtone entries are
     * hidden and refused without it.
     */
    private boolean hasTelephony() {
        boolean retval = true;

        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (phoneManager != null)
            if (phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                retval = false;

        return retval;

    }

    /**
     * Maps a sound type to its localized name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int resId = -1;

        switch (type) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case TYPE_ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Builds the share text for a track. With a title, the present fields among album, artist and
     * year follow in parentheses, then the URI when shareable: title Song, artist Band, year 1999
     * gives Song (Band, 1999). Without a title the bare URI is used, or an empty string, and a
     * null item also gives an empty string. The result is always wrapped in the listening_to
     * format.
     */
    private String describeTrack(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                // The display title is not empty, make it the base string...
                s = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    // At least one of the fields used for parenthesized data is present.
                    // Put the data in parentheses.
                    s += " (";

                    // Commas only go between fields that are present; album leads when present,
                    // then artist, then year.
                    if (haveAlbum) {
                        s += album;

                        if (haveArtist)
                            s += ", " + artist;

                        if (haveYear)
                            s += ", " + year;
                    } else if (haveArtist) {
                        s += artist;

                        if (haveYear)
                            s += ", " + year;
                    } else if (haveYear)
                        s += year;

                    s += ")";
                }

                // The URI is appended only when the item reports it can be shared, e.g. Song
                // (Band, 1999) followed by a space and the URI.
                if (item.hasShareableUri()) {
                    if (s.length() > 0)
                        s += " ";

                    s += item.uri;
                }
            } else {
                // Untitled item: album, artist and year are not used, only the URI.
                s = item.uri;
                if (s == null || s.length() <= 0)
                    s = "";
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Updates the control bar from the player's local broadcasts. Every broadcast is ignored while
     * the service plays a list other than this activity's, so another screen's playback does not
     * drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingQueue())
                return;

            if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                String stateName = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE");
                intent.getIntExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: the pause button shows before audio starts, position and time are
                    // reset, and the title comes from the service.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again. The
                    // title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // updateSeekControls sets the seek range and restarts the one-second position
                    // poller.
                    case Playing:
                        updateSeekControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Paused is the one state here that starts the blinker; the other three stop
                    // it through startTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }

                // Rows show per-track play state, so the whole list is redrawn after any state
                // change. trackList is expected to be set, which onCreate does.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only move the bar and time text when the seek bar exists.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);

                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text falls back to no_track. While stopped, non-empty text is blanked
                // unless the title already shows no_track, matching the Stopped handling above.
                String text = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Stopped) {
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED broadcasts get no handling; only ERROR reaches this branch, and
                // its message replaces the title when present.
                String errorMessage = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both the success and the error broadcast are currently ignored.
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
     * Applies the playlist manager's results. LOADED and EXPANDED both replace the playlist field
     * with the manager's static loaded playlist; NOT_LOADED starts an expansion from the resource
     * arrays; ERROR with ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSongPlaying is decided before the playlist is replaced: false without a
                // service or when the service holds a different list, true when the service holds
                // this list or none at all.
                boolean isSongPlaying = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isSongPlaying = false;

                // Current modes are captured first and copied onto the new playlist, so a reload
                // does not reset the user's shuffle and repeat choices.
                Playlist.RepeatMode oldRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio550474_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Only the LOADED path writes the playlist back to the catalog file; the
                    // expand request already asks the manager to save after expanding.
                    savePlaylist();

                    // When the service was playing this list, it is given the new instance with a
                    // start position of 0.
                    if (isSongPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekControls();

                    if (audioService != null) {
                        if (isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the list is expanded from the resources and the
                // result arrives later as PLAYLIST_EXPANDED or ERROR.
                startPlaylistExpand();
            } else if ("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSongPlaying = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isSongPlaying = false;

                Playlist.RepeatMode oldRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio550474_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (isSongPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the progress indicator does
                // not stay up after an expansion ends.
                hideRefreshProgress();
            } else if (!"com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action; only ERROR reaches this branch, and its status
                // extra decides what to undo.
                String value = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");

                if (value != null) {
                    // valueOf throws for a status name it does not know; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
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

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * when the service already plays a list with the same identity.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            // With no list in the service there is no index to carry over, and the new list is
            // handed over as it is.
            if (audioServicePlaylist != null) {
                Playlist.sync();

                // When isEqual reports the service's list equal to the field playlist, no index is
                // carried over; callers assign the field to newPlaylist first.
                if (!audioServicePlaylist.isEqual(playlist)) {
                    // A service list with another identity is not replaced; the method returns
                    // before anything is handed to the service.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is kept when it points at the item the service is
                    // playing. Otherwise that item is searched in the new list, first by indexOf
                    // and then by URI; e.g. a track at 4 that moved to 2 after a reload is found
                    // at 2.
                    int servicePos = audioServicePlaylist.getCurrentIndex();

                    if (servicePos == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            servicePos = newPlaylist.indexOf(audioItem);

                            if (servicePos == -1)
                                servicePos = newPlaylist.indexOfUri(audioItem.uri);
                        } else
                            servicePos = -1;
                    }

                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(servicePos)) {
                        newPlaylist.setCurrentIndex(servicePos);
                    }
                }

                // The player state is copied so that saveListScroll stores the service's state
                // with this list.
                newPlaylist.playerState = audioService.getState();
            }

            // The service gets newPlaylist here, starting the track from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Connection to the player. The binder holds the service through serviceRef, whose get may
     * return null, so later steps guard on audioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed right away, since with a service bound they can now show its
            // real position and state.
            updateSeekControls();

            if (audioService != null) {
                if (isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            // If the service already plays a non-empty list with this identity, the activity
            // adopts the service's instance so index and order are shared, and the adapter is
            // pointed at it. If the service has no list or an empty one, it gets this activity's
            // list. A service playing a different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Pending auto-play runs once here: a specific track first, otherwise track 0, and
                // the requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn because the modes may now come from the service's list.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it is switched to the shared audio_cache.dat file, records
     * from this activity's own file are merged in and that file deleted, and a sync pass brings
     * the rows up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio550474_cache.dat");
            syncCache();
        }

        // activeTask is dropped together with the service it belongs to.
        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            activeTask = null;
        }
    };

    /**
     * Position poller: posts itself again on the seek bar every 1000 ms while the service reports
     * playing, and stops rescheduling as soon as it does not, or when the seek bar or service is
     * gone.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String s = "0:00";

                    // -1 means no position is available, and the time text then stays 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s = TimeFormatter.format(pos);
                    } else
                        seekBar.setProgress(pos);

                    setCurrentTimeText(s);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550474_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A vibrant color of -1 means no swatch color, and the control bar keeps its background;
     * applyThemeColors still runs and, for -1, falls back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int rgbVibrantColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(rgbVibrantColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers inside this app; all three receivers are
        // registered through this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550474_activity_title);

        // The control bar is inflated from a stub. NO_ID keeps the inflated root's own id, and a
        // null inflate result hides the stub.
        ViewStub mediaStub = (ViewStub) findViewById(R.id.music_controls);
        if (mediaStub != null) {
            mediaStub.setLayoutResource(R.layout.music_controls);
            mediaStub.setInflatedId(View.NO_ID);

            if (mediaStub.inflate() == null)
                mediaStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because their visibility changes often; the other
        // buttons are wired once. Every button routes to onClick, which tells them apart by view
        // id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Audio550474.this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Audio550474.this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter's contents, so it can skip a
        // full relayout when items change.
        trackList.setHasFixedSize(true);

        // Create the LayoutManager.
        listLayoutManager = new LinearLayoutManager(Audio550474.this);
        trackList.setLayoutManager(listLayoutManager);

        if (appId == -1)
            appId = AppHelper.getThemeId(this);

        boolean keepProgramData = false;

        // Restores the track-info dialog and refresh state written by onSaveInstanceState; the
        // keys must match those used there.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastInfoUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup in progress at save time switches the load below to a maximum age of 0.
            keepProgramData = pendingItem != null;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String text = savedInstanceState.getString("StatusText");

            if (text != null) {
                trackTitle = text;
                setTrackTitle(text);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack lets a launching intent pick a track to start; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the list source is chosen here. An expandable list is loaded
        // from the catalog file with a maximum age of one day, 86,400,000 ms, or 0 while an info
        // dialog or lookup is being restored; the answer arrives as a broadcast.
        if (!Audio550474_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550474_track_types, R.array.Audio550474_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylistWithMaxAge(showingInfo || keepProgramData ? 0L : 86400000L);
            } else {
                // A list that needs no expansion is built in place from the four resource arrays
                // with the current modes and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio550474/playlist_13";
                builder = builder.addTracks(this, R.array.Audio550474_track_files, R.array.Audio550474_track_titles, R.array.Audio550474_track_descriptions, R.array.Audio550474_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy no load is requested again; its broadcast will deliver the
            // playlist. A fresh start still works out whether refresh applies, and a running
            // expansion shows progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio550474_track_types, R.array.Audio550474_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio550474_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // Controls are tinted with theme colors until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Second step of the set-sound flow, after write-settings access is confirmed. The request is
     * parked in the pending fields. Without storage permission, either a rationale dialog that
     * requests it on OK or a direct request follows, both finishing in onRequestPermissionsResult;
     * with permission, setAsSound runs at once and the pending fields are cleared.
     */
    private void checkStoragePermissionAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the parked request code, so the result is routed
                                        // back to the same sound type.
                                        ActivityCompat.requestPermissions(Audio550474.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        // The negative button, like cancelling, drops the parked
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission already granted: the request code is mapped to its sound type, and an unknown
        // code sets nothing.
        switch (requestCode) {
            case PERMISSION_WRITE_RINGTONE:
                setAsSound(position, TYPE_RINGTONE);
                break;
            case PERMISSION_WRITE_NOTIFICATION:
                setAsSound(position, TYPE_NOTIFICATION_SOUND);
                break;
            case PERMISSION_WRITE_ALARM:
                setAsSound(position, TYPE_ALARM_SOUND);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks each precondition in order and shows a toast for the first that fails: external
     * storage mounted, a playlist, a valid row, not a live stream, and for ringtones a telephony
     * radio. Otherwise SetRingtoneService is started with the item, the playlist folder and the
     * type; its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            Playlist p = playlist;

            if (p != null) {
                AudioItem item = null;

                if (p.isValidIndex(position))
                    item = p.getItem(position);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio550474.this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", p.folder);
                        intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio550474.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio550474.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio550474.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects a row and asks the service to play it. The playlist's current index is set first, so
     * the selection is kept even when no service is bound and nothing plays. The item comes from
     * the adapter, and without an item or a service the method stops there.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null) {
            // The service gets the whole list and plays from the start of the track with
            // auto-resume off; the track index travels in the play intent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position);
            startService(intent);

            // The cached title view is dropped so the next setTrackTitle finds it again.
            titleView = null;

            // Not bound yet: bind with the same intent and let onServiceConnected update the
            // controls; otherwise update them now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekControls();
        }
    }

    /**
     * SHUFFLE only changes the tint to the active color and keeps the current icon; SEQUENTIAL and
     * any other mode restore the shuffle icon in the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent color, ALL_TRACKS the same icon in the active color,
     * ONE_TRACK the repeat-one icon in the active color; other values look like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is looked up on first use and kept; calls before the control bar exists have no
     * effect on screen.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * The text is stored even when no view is found, so the saved state and later comparisons
     * still see it.
     */
    private void setTrackTitle(String s) {
        trackTitle = s;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(s);
    }

    /**
     * Scrolls to the first row saved by saveListScroll, or row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);

            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index, in the activity's private preferences; commit writes synchronously.
     */
    private void saveListScroll() {
        if (listLayoutManager != null) {
            int firstItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the catalog file, passing the age limit in milliseconds;
     * the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.action.LOAD", null, this, Audio550474_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", CATALOG_FILE);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static setLoadedPlaylist, so that call must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.action.SAVE", null, this, Audio550474_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", CATALOG_FILE);
        Audio550474_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates each managed dialog once. The info dialog inflates its view into trackInfoView so
     * onPrepareDialog can fill it, and OK or cancel clear showingInfo so the dialog is not
     * restored later. The progress dialog's cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                String message = getString(R.string.getting_track_info);

                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(message);
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with a lookup running stops it and removes the dialog, so the
                        // next showDialog builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Runs on every showDialog. For the info dialog it fills five sections from the info fields;
     * for the progress dialog it starts a fresh lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section has a heading, a divider line and a text; an empty value hides all
                // three, a non-empty one shows them. A missing title shows track_has_no_title
                // instead.
                if (showingInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String titleText = infoTitle;

                        if (titleText == null || titleText.length() == 0)
                            titleText = getString(R.string.track_has_no_title);

                        textView.setText(titleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist == null || infoArtist.length() == 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum == null || infoAlbum.length() == 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear == null || infoYear.length() == 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast == null || infoShoutcast.length() == 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription == null || infoDescription.length() == 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog has laid out; only a
                            // non-empty description triggers it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // The lookup depends on the item: a live stream not looked up before goes to
                // AudioLoader, one with the same URL shows only its own data, an asset is read
                // from the app's assets, and anything else is fetched from its URL.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // hasNewInfoUrl is false for a null URI, so such streams take the
                        // no-lookup branch.
                        if (hasNewInfoUrl(item.uri)) {
                            pendingItem = item;
                            AudioLoader task = new AudioLoader(new Audio550474_TrackDownloadListener(this, item));
                            infoTask = task;

                            task.execute(new String[]{item.uri});
                        } else {
                            // Same stream as the last lookup.
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new Audio550474_TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            // Playing from a file in the assets.
                            AssetMetadataTask task = new AssetMetadataTask(callback);

                            infoTask = task;

                            try {
                                String fileName = item.uri;
                                // Assets are read under the playlist's folder when one is set:
                                // folder tracks and URI a.mp3 open tracks/a.mp3.
                                String prefix = playlist != null ? playlist.folder : null;

                                if (prefix != null && !"".equals(prefix))
                                    fileName = prefix + "/" + fileName;

                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                // The asset could not be opened. The lookup is dropped, the
                                // progress dialog removed, and the info dialog shows the track's
                                // own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                    handler.post(new Audio550474_ShowTrackRunnable(this, item));
                            }
                        } else {
                            // Playing from a URL.
                            StreamMetadataTask task = new StreamMetadataTask(callback);

                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up: the error runnable is posted to the handler and runs
                    // after this method returns.
                    infoTask = null;

                    if (handler != null)
                        handler.post(new Audio550474_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reconnects everything onStop released. The player is bound with the START action, the cache
     * service's bind result becomes cacheBound, and each receiver is registered only when its
     * field is null, so a second onStart without onStop does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.brirenex.lguduoanggrek.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the download state of the playlist's items.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Shows the no-track state until the player connects and onServiceConnected refreshes the
        // controls.
        updateSeekControls();
    }

    /**
     * Back from the write-settings screen: with access now granted, the parked request continues
     * to the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    checkStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage permission request. The row comes from pendingRingtoneType, and a denial
     * or empty result sets nothing. The parked fields are cleared for every request code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, TYPE_RINGTONE);
                break;
            case PERMISSION_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, TYPE_NOTIFICATION_SOUND);
                break;
            case PERMISSION_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, TYPE_ALARM_SOUND);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Share is forced onto the toolbar with its icon, or removed when share is disabled. Refresh
     * stays only when needsRefresh is set, and a progress request made before the menu existed is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries matching the current modes: any shuffle mode other than SEQUENTIAL
     * checks shuffle on, and repeat modes other than ALL_TRACKS and ONE_TRACK check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the playback mode option.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                MenuItem menuItem = subMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Select the repeat mode
        subMenuItem = menu.findItem(R.id.repeat_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = currentRepeatMode();

                switch (mode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(menuId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view while work runs; with no menu yet the request is
     * remembered in refreshSpinning.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        refreshSpinning = false;
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
     * the catalog file. Before that, an empty playlist with the list name, modes and owner class
     * is placed in the manager's static slot; the expanded list comes back with PLAYLIST_EXPANDED.
     * The intent is built on the application context.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550474.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550474_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio550474/playlist_13";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio550474_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550474_track_files);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550474_track_titles);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550474_track_descriptions);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550474_track_types);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", CATALOG_FILE);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Returning to a stopped screen with an expandable playlist: ads refresh and the manager's
     * last status picks the next step, expanding again after EXPANDED and loading with a one-day
     * age after SAVED; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio550474_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(86400000L);
        }
    }

    /**
     * The list position is saved on every pause, so restoreListScroll finds it after any reload.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        retained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows the current playlist: creates the adapter on first use, else swaps its list; then
     * restores scroll, resyncs the cache and consumes auto-play requests once a service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550474));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();
        syncCache();

        if (playlist != null && audioService != null) {
            boolean isSame;

            if (autoPlayTrack >= 0) {
                isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play only takes over when the service is stopped, or paused on another
                // list; a pause on this list is kept. E.g. track 3 requested while this list is
                // paused: nothing plays, but the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrackAt(0);
            } else
                return;

            // Reached only after one of the requests was handled, so the track-0 request is
            // cleared as well; with neither request the method has already returned.
            autoPlayPending = false;
        }
    }

    /**
     * True only when a service is bound and its playlist has the same identity as this activity's;
     * most playback controls and broadcasts are gated on it.
     */
    private boolean isPlayingQueue() {
        boolean flag = false;

        if (audioService != null && playlist != null) {
            flag = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return flag;
    }

    /**
     * True for a non-null URL that differs from lastInfoUrl; a null URL gives false.
     */
    private boolean hasNewInfoUrl(String url) {
        boolean hasNew = false;

        if (url != null) {
            if (!url.equals(lastInfoUrl))
                hasNew = true;
        }

        return hasNew;
    }

    /**
     * False without a cache service or a file name; otherwise checks for the file at the path the
     * service reports for that name.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * Ends a lookup and shows its result. The lookup fields are cleared at once, and the dialog
     * work is posted to the main-thread handler, so it may be called from any thread. A null or
     * empty result shows the item's own title; otherwise the song title follows after a blank line
     * and the stream section lists status and counts.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next lookup recreates
                    // it.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastInfo = "";

                    if (result == null || result == AudioResult.empty()) {
                        infoTitle = item.title;
                    } else {
                        String endl = System.getProperty("line.separator");
                        infoTitle = result.getSongTitle().length() > 0 ?
                                item.title + endl + endl + result.getSongTitle() : item.title;
                        // A nonzero status reads as online. The listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastInfo += endl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastInfo += endl + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastInfo += endl + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastInfo += endl + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    infoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared each time so sections from an earlier
                    // track do not carry over; the description comes from the playlist item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    showingInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewInfoUrl(item.uri);
                }
            });
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Rebuilds the seek area from the service. Without a service, or when it plays another list,
     * the bar is disabled and zeroed, the title reads no_track and rows are redrawn. Otherwise the
     * bar is enabled, and once the track is prepared its range is the duration and the position,
     * times and title are filled in.
     */
    private void updateSeekControls() {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingQueue()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text only replaces a missing title or the no_track
                    // placeholder, so an error message set from a broadcast stays.
                    if (titleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getCurrentPosition();
                    String s = "0:00";

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s = TimeFormatter.format(pos);
                    } else
                        seekBar.setProgress(0);

                    setCurrentTimeText(s);

                    int dur = audioService.getDuration();

                    s = "0:00";

                    if (dur != -1)
                        s = TimeFormatter.format(dur);

                    setTotalTimeText(s);

                    // Starts the one-second poller when audio is playing; seekUpdater then keeps
                    // itself going.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // A new listener is set on each call. User drags seek only when this list is the
                // one playing, but the time text follows the thumb whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingQueue())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; blinking itself is only started by
     * calling titleBlinker.start directly.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause when playing and this list is queued, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isQueue = playing && isPlayingQueue();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isQueue) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isQueue) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Releases everything onStart acquired, in this order: saves an expandable playlist unless the
     * manager is already saving, cancels the sync task, unbinds both services, unregisters the
     * three receivers and drops the cached views. The player is unbound even before its connection
     * arrives, since bindRequested is enough.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio550474_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
     * by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of the set-sound flow when WRITE_SETTINGS is missing: parks the request and, on
     * OK, opens the system screen for this package; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirenex.lguduoanggrek"));
                                startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Saves lookup, dialog and refresh state under the keys onCreate reads. The info dialog's
     * scroll offset is taken from the live view just before saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingInfo);

        if (showingInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the playlist, the indicator and
     * the REPEAT_MODE preference, then shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Null or empty messages are skipped; the toast is created on first use and reused after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. It defaults to OFF when the key is missing, so the playlist and
     * service fallbacks apply only when no preferences object is returned. A stored name that is
     * not a mode makes valueOf throw.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();

        if (mode == null)
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;

        return mode;
    }

    /**
     * Same order as currentRepeatMode: preference first, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();

        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    /**
     * Turning shuffle on reorders the activity's list, then the service's list unless hasSameOrder
     * reports it already matches. When both are one instance, as after onServiceConnected adopts
     * the service's list, this keeps it from being shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;

        if (p != null) {
            p.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist))
                        p.shuffle();
                } else
                    p.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Reads the stored repeat mode; null only when getPrefs returns null.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The current-track entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            // Refresh saves the scroll position and re-expands the list from the resources.
            case R.id.refresh:
                saveListScroll();
                startPlaylistExpand();

                eventPrefix();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            // Repeat choices need a playlist; without one they are left to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            // Share text is the service's now-playing text plus a shareable URI when a track is
            // prepared, else the playlist's current track as built by describeTrack, else
            // listening_to with the app name. It is offered to any app taking text/plain.
            case R.id.share: {
                String toastMessage = "";

                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();

                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        toastMessage = getString(R.string.listening_to, titleText);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.hasShareableUri()) {
                        if (toastMessage.length() > 0)
                            toastMessage += " ";

                        toastMessage += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toastMessage = describeTrack(playlist.getCurrentItem());
                }

                if (toastMessage.length() == 0)
                    toastMessage = getString(R.string.listening_to, AppHelper.getAppName(this, appId));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toastMessage);

                startActivity(intent);

                handled = true;

                break;
            }
            // Shuffle entries leave handled false, so super also sees them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;
            }
            // Stop is sent as a service command; the STATE_CHANGED broadcast then updates the
            // controls.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;

                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * activeColor is the swatch color, or for -1 the toolbar theme's text color, keeping the
     * previous value when that theme is missing. accentColor is derived from it as the theme's
     * secondary color, else equals it. Playback buttons and times use activeColor, the mode
     * indicators accentColor.
     */
    private void applyThemeColors(int rgbVibrantColor) {
        if (rgbVibrantColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        } else
            activeColor = rgbVibrantColor;

        accentColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Returns audio_event.
     */
    private static String eventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches a row context menu action. The item id is the row position and the group id the
     * action; position -1 and unknown groups go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int id = item.getGroupId();

        Playlist p = null;
        AudioItem audioItem = null;

        switch (id) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                break;
            case CONTEXT_MENU_SET_RINGTONE:
                // Each sound type needs write-settings access first, then storage permission;
                // either step may leave the request parked until the user answers.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(PERMISSION_WRITE_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_WRITE_RINGTONE, position);
                }

                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(PERMISSION_WRITE_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_WRITE_NOTIFICATION, position);
                }

                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(PERMISSION_WRITE_ALARM, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_WRITE_ALARM, position);
                }

                break;
            case CONTEXT_MENU_SHARE:
                // Shares describeTrack's text for the row, falling back to the app name when that
                // text is empty.
                if (shareAllowed) {
                    Intent intent = null;

                    p = playlist;

                    String toastMessage = null;

                    if (p != null) {
                        audioItem = p.getItem(position);

                        if (audioItem != null) {
                            toastMessage = describeTrack(audioItem);

                            if (toastMessage.length() == 0)
                                toastMessage = getString(R.string.listening_to, AppHelper.getAppName(this, appId));

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toastMessage);
                        } else
                            Toast.makeText(Audio550474.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(Audio550474.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                break;
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_PLAY:
                playTrackAt(position);

                eventPrefix();
                getActivityTitleForAnalytics();

                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop only act on the row that is current in the list the service is
                // playing; other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            case CONTEXT_MENU_RESET:
                // Reset rewinds the current playing row to 0 and zeroes the cached value for its
                // URI; other rows only get the cache value zeroed, which needs a cache service.
                // Rows are redrawn when either happened.
                if (audioService != null &&
                        playlist != null) {
                    boolean handled = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemValue(playlist.getUri(position), 0);

                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            case CONTEXT_MENU_ENQUEUE:
                // Enqueue downloads a non-live track and plays it when done. The PLAY intent
                // carries the index, playlist id, manager prefix, title and a pending service
                // intent that loads the catalog file. IdGenerator gives each PendingIntent its own
                // request code so one does not replace another.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist p2 = playlist;
                        String titleText = audioItem.title;

                        Intent callbackIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.PLAY", null,
                                Audio550474.this, AudioService.class);
                        callbackIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position);
                        callbackIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);

                        if (p2 != null)
                            callbackIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", p2.id);

                        callbackIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX", Audio550474_PlaylistManager.getActionPrefix());

                        if (titleText != null && !titleText.isEmpty())
                            callbackIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", titleText);

                        Intent playlistLoad = Audio550474_PlaylistManager.createLoadIntent(Audio550474.this, CATALOG_FILE);
                        callbackIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoad, 0));
                        PendingIntent callback = PendingIntent.getService(Audio550474.this, requestCode, callbackIntent, 0);

                        if (callback != null) {
                            // A bound cache service downloads directly; otherwise the request goes
                            // by intent with the play callback attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, callback);
                            } else {
                                Intent cacheIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT", callback);
                                startService(cacheIntent);
                            }

                            eventPrefix();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(Audio550474.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case CONTEXT_MENU_DOWNLOAD:
                // Download stores a non-live track without playing it, through the bound service
                // or by intent.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;
            // Delete removes the cached copy of the row, through the bound service or by intent.
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancel needs a bound cache service; without one it does nothing.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the row menu: a header from the track title with a track-info entry, or a generic
     * header when the row has no item, then the enabled sound and share entries. Each entry's item
     * id is the row position, and the ringtone entry also needs telephony. An invalid position
     * gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist p = playlist;

        if (p != null) {
            if (p.isValidIndex(position)) {
                AudioItem item = p.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneAllowed &&
                        hasTelephony())
                    menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

                if (notificationAllowed)
                    menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

                if (alarmAllowed)
                    menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

                if (shareAllowed)
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the banner again once delayed ad loading is allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself was released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the service this list and plays its current index, or 0 without a
                // list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio550474.this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio550474.this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // list's selection moves and the rows are redrawn, without starting playback.
                if (isPlayingQueue()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingQueue()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                Playlist.RepeatMode mode = currentRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        eventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts the cache sync task once both the cache service and the playlist are there.
     */
    private void syncCache() {
        if (cacheService != null && playlist != null) {
            // An older pass is cancelled so only the newest one reports results.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }

            cacheTask = new CacheSyncTask();
            // The owner is set before execute because doInBackground reads the playlist and
            // services through it.
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Reconciles each track's cache record with the disk and the player. It runs off the main
     * thread and reads the owner's fields directly, then redraws rows on the main thread if any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio550474 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean didSome = false;

            Playlist p = owner.playlist;
            AudioCacheService cache = owner.cacheService;
            AudioService audio = owner.audioService;

            if (p != null && cache != null) {
                boolean shouldCache = CachePreferences.isCacheEnabled();
                boolean shouldDownload = CachePreferences.isAutoDownloadEnabled();

                if (audio != null) {
                    // Play states are only written for the current item when the service plays
                    // this list.
                    boolean isPlaylistQueued = p.isSamePlaylist(audio.getPlaylist());

                    AudioItem currentItem = isPlaylistQueued ? audio.getCurrentItem() :
                            AudioItem.empty();

                    int sz = p.size();

                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);

                        if (item != null) {
                            String mediaId = item.uri;

                            boolean itemMatchesCurrent = item.isSameAs(currentItem);

                            // Tracks without a cache record are skipped by this part.
                            if (cache.containsItem(mediaId)) {
                                CacheItem cacheItem = cache.getItem(mediaId);

                                // A cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED record without the flag gains it when the
                                // file exists with caching on, else falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(shouldCache && owner.cacheFileExists(cacheItem.fileName))) {
                                        cache.setItemFlag(mediaId, false);
                                        didSome = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (shouldCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(mediaId, true);
                                    } else {
                                        cache.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }

                                    didSome = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, QUEUED non-live tracks are downloaded; a
                                // PLAYING or STREAMING record that is not the current track of
                                // this queued list becomes STOPPED.
                                if (shouldDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistQueued || !itemMatchesCurrent)) {
                                    cache.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);
                                    didSome = true;
                                }
                            }

                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // alone.
                            if (isPlaylistQueued && itemMatchesCurrent) {
                                if (audio.isPlaying()) {
                                    if (audio.isStreaming())
                                        cache.setItemStatus(mediaId,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        cache.setItemStatus(mediaId,
                                                CacheItem.CacheState.PLAYING);

                                    didSome = true;
                                } else if (audio.isPaused()) {
                                    cache.setItemStatus(mediaId,
                                            CacheItem.CacheState.PAUSED);

                                    didSome = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the flag reconciliation runs; records already
                    // consistent are skipped with continue and do not count as changes.
                    int sz = p.size();

                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);

                        if (item != null) {
                            String mediaId = item.uri;

                            if (cache.containsItem(mediaId)) {
                                CacheItem cacheItem = cache.getItem(mediaId);

                                if (cacheItem.cached) {
                                    if (shouldCache && owner.cacheFileExists(cacheItem.fileName))
                                        continue;

                                    cache.setItemFlag(mediaId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (shouldCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(mediaId, true);
                                    } else {
                                        cache.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }
                                }

                                didSome = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return didSome;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground's boolean arrives boxed. Rows are redrawn only if a record changed,
            // the pass was not cancelled and the list view exists.
            Boolean didSome = (Boolean) result;

            if (!isCancelled() && didSome && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
