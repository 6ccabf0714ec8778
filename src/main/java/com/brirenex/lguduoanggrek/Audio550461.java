/*
 * Shows an audio playlist as a RecyclerView list with play, pause, previous, next, seek, shuffle
 * and repeat controls, and drives playback through a bound AudioService. onStart binds the player
 * and cache services and registers local broadcast receivers; onStop saves, cancels, unbinds and
 * unregisters them, so the service fields are only dependable between the two. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio550461_PlaylistManager, whose broadcasts replace the playlist field, hand it to the service
 * and refresh the list. Row context menus open a track info flow, set ringtones after permission
 * checks, share, and manage cached downloads.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio550461 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstLaunch = true;
    /**
     * Shared by all instances of this activity; isParentReachable passes it this activity and the
     * string "material" and returns its answer.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Background color for the music controls, set by onToolbarSwatchReady only when it is given a
     * color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text put in the track title view by setTrackTitle. It is saved as StatusText, restored
     * in onCreate, and compared with the no_track string to decide whether a title may be
     * overwritten or blanked.
     */
    private String statusText;
    /**
     * Player service taken from the binder. It is null before the first connection and after
     * onDestroy, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * The receiver fields double as registration flags: non-null means registered through
     * localBroadcastManager, and onStop unregisters and nulls each one so onStart registers a
     * fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and by the connection callback; onStop
     * uses it to decide whether to unbind, and a disconnect clears it.
     */
    private boolean cacheBound;
    /**
     * Cache service from the binder. It is set only while bound, cleared in onStop, and also read
     * from the background CacheSyncTask.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this app's process; the three receivers below are registered
     * and unregistered through this manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept: syncCache cancels the previous one before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState; null until dialog 2 has been created.
     */
    private View trackInfoView;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * Track info dialog contents. They are filled before dialog 2 is shown, written to and read
     * back from the saved instance state, and turned into visible or hidden sections by
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched behind the progress dialog; non-null means a fetch is
     * in flight. It is saved as GettingTrackInfo so a recreated activity treats it like an open
     * info dialog, and cleared when the info is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for the progress dialog, kept so cancelling dialog 3 or destroying the
     * activity can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a live stream's URI by hasTextChanged: when they are equal, the stream info
     * fetch is skipped and only the item title is shown. Declared volatile and saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes from Audio550461_PlaylistManager rather than being built
     * directly. It chooses the load path in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available;
     * onServiceConnected and refreshList clear it after one use, and autoPlayTrack takes priority
     * over it.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity is handing over state for a configuration change, and reset on every
     * pause.
     */
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null when the menu has not been built yet or when
     * onCreateOptionsMenu removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested while the refresh menu item did not exist yet;
     * onCreateOptionsMenu replays it. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from playlistExpandable,
     * and it is saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be shown. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It is replaced whole by manager broadcasts or by the
     * service's instance, and stays null until a playlist is built or loaded.
     */
    private Playlist playlist;
    private CacheDownloadHolder cacheInfo;
    /**
     * Views looked up lazily on first use. onStop nulls seekBar and trackTitleView, so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppHelper.getThemeId, and share messages
     * pass it to AppHelper.getAppName.
     */
    int preferredTheme = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, -1 none) and row, held across the
     * asynchronous permission steps so onActivityResult and onRequestPermissionsResult can finish
     * the request. The permission flows reset both to -1 when they finish or are declined.
     */
    private int pendingSoundType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for enabled controls and for shuffle and repeat in their off state; applyThemeColors
     * recomputes both from the toolbar theme.
     */
    private int activeIconColor = -0x20000001;
    private int inactiveIconColor = -0x20000001;
    /**
     * serviceBound is true between connection and disconnect; serviceBindPending marks a
     * bindService call made but not yet answered, so onStart and playTrackAt do not bind twice.
     * onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Options offered for each row in onCreateItemContextMenu and checked again in
     * onContextItemSelected; all start as true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareMenuItem = true;
    /**
     * Visibility the next blink tick applies to the current time field; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so its posts run on the main thread; track info results use
     * it to show dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation, read once in onCreate.
     */
    private int displayRotation = -1;

    // Track to play automatically once the service is connected (-1 for none)
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Called on the main thread once bindService connects. It takes the service from the
        // binder's serviceRef, updates the controls, reconciles the two playlists, then starts any
        // pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the UI first, then kick off other side-effects that also cause UI updates
            updatePlaybackUi();

            // A paused player on this playlist makes the current time field blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinkTimer();
            }

            if (playlist != null && audioService != null) {
                // A non-empty service list that isSamePlaylist calls ours is adopted, so activity
                // and service share one instance with its current index and state. A different
                // non-empty list is left playing untouched, and an empty or missing one is
                // replaced by ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and setAutoResume(false) are applied before any play
                        // request, as in playTrackAt.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service gets the activity's list only because it holds none or an empty
                    // one, so nothing playing is replaced.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent wins over autoPlayFirst; both are
                // cleared so a later reconnection does not replay. For example AutoPlayTrack 2
                // plays row 2 and leaves autoPlayFirst false.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed last because the mode lookups fall back to service values when
            // no preferences are available.
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        // Only the flag is cleared. audioService keeps its old reference, so playTrackAt then sees
        // serviceBound false and binds again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // syncCache needs audioCacheService, which is only set from this point, so the sync starts
        // here, after switchCache and mergeAndDelete have been called.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio550461_cache.dat");
            syncCache();
        }

        // cacheInfo is dropped along with the bound flag; audioCacheService itself is cleared only
        // in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    // Blinks the current time field while paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so consecutive ticks alternate visible
        // and invisible. Before the time view has been looked up, a tick does nothing.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, then reposts itself on the seek bar after 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop. Because
     * onStop nulls seekBar, a run queued before onStop does nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the player reports no position; the bar receives the value as given
                    // and the text shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", artist "Band", year "1999" and
     * no album give "Song (Band, 1999)". When hasShareableUri is true, the URI follows after a
     * space. Without a title only the URI is used. The result always passes through the
     * listening_to format, even when empty.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        // Stays empty for a null item, and also for an item with neither title nor URI; it is
        // still passed through the listening_to format.
        String result = "";
        if (nowPlayingItem != null) {
            String title = nowPlayingItem.title;
            if (title != null && title.length() > 0) {
                String artist = nowPlayingItem.artist;
                String albumName = nowPlayingItem.album;
                String yearText = nowPlayingItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveYear = yearText != null && yearText.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty. For example album Live and year 1999 without an artist give Song
                // (Live, 1999), and the year alone gives Song (1999).
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + albumName;
                        }
                        if (haveYear) {
                            title += ", " + yearText;
                        }
                    } else if (haveAlbum) {
                        title += albumName;
                        if (haveYear) {
                            title += ", " + yearText;
                        }
                    } else if (haveYear) {
                        title += yearText;
                    }
                    title += ")";
                }

                // The URI is appended only for items whose hasShareableUri is true; the title is
                // non-empty on this branch, so a space always separates them.
                if (nowPlayingItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += nowPlayingItem.uri;
                }
                result = title;
            } else {
                // Without a title, fall back to the URI
                if (nowPlayingItem.uri != null && nowPlayingItem.uri.length() > 0) {
                    result = nowPlayingItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Called once write-settings access is confirmed. It stores the request first so the
     * permission callbacks can finish it, then either asks for storage permission or sets the
     * sound straight away.
     */
    private void setSoundWithPermission(int soundType, int trackPosition) {
        this.pendingSoundType = soundType;
        this.pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the app's own confirm dialog explains
            // first and only OK starts the system request; Cancel, back or an outside touch drop
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio550461.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackPosition = -1;
                    }
                });
                return;
            }
            // Uses the same request code scheme as the rationale path, so both end in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        // Menu sound types map to the ringtone types used by setRingtoneOrSound and
        // getSoundTypeLabel: 1 stays 1 (ringtone), 2 stays 2 (notification), 3 becomes 4 (alarm).
        // Any other value does nothing.
        switch (soundType) {
            case 1:
                setRingtoneOrSound(trackPosition, 1);
                break;
            case 2:
                setRingtoneOrSound(trackPosition, 2);
                break;
            case 3:
                setRingtoneOrSound(trackPosition, 4);
                break;
            default:
                break;
        }
        // Only reached when storage permission was already granted, so the request is complete
        // here.
        this.pendingSoundType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * accepted age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver, and not loaded leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.action.LOAD", null, this,
                Audio550461_PlaylistManager.class);
        serviceIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550461_playlist.json");
        serviceIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Fills the track info fields for dialog 2. A null result, or the object from
     * AudioResult.empty() (compared by reference), gives just the item title and no status
     * block. Otherwise the stream title goes under the item title after a blank line. Artist,
     * album and year are always cleared so values from an earlier track never show.
     */
    private void setStreamTrackInfo(AudioItem audioItem, AudioResult downloadResult) {
        String infoText;
        if (downloadResult != null && downloadResult != AudioResult.empty()) {
            // Uses the platform line separator. With "\n", item title Radio and stream title Tune
            // give Radio, a blank line, then Tune.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = downloadResult.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle()
                    : audioItem.title;
            // A non-zero status selects the online label; the remaining lines are formatted
            // listener counts and the bitrate from the result.
            infoText = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, downloadResult.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            infoText = "";
        }
        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Receives a finished track info fetch. It clears the task and pending item at once, so a
     * state save taken before the posted step no longer records a fetch in flight. Then, on the
     * main thread, it closes the progress dialog 3, fills the fields, resets the scroll and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult downloadResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, downloadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasTextChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with the inactive tint; SHUFFLE only
     * switches the tint to active and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * icon, saves the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the playlist held by the service as well
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skips a second shuffle when the service list already has the same order as ours,
                // as when the service holds the very instance shuffled above; otherwise the
                // service list is shuffled on its own.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in getSavedShuffleMode; commit
                // writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable, while OFF, ALL_TRACKS and other modes get the plain
     * repeat drawable. OFF and other modes use the inactive tint, the two repeat modes the active
     * one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, refreshes the icon, and
     * stores it under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by whichButton; the cancel listener
     * covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is made visible. playing only counts when the service plays
     * this activity's playlist, so a service playing another list still shows play here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playerPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playerPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playerPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose resolved cache path exists
     * on disk; the background sync task calls it for each cached row.
     */
    private boolean isCachedFileAvailable(String path) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * A null URI counts as unchanged, and a null lastBadHtml makes every non-null URI count as
     * changed.
     */
    private boolean hasTextChanged(String newText) {
        return newText != null && !newText.equals(lastBadHtml);
    }

    /**
     * Stores the request and asks, through the confirm dialog, to open the system screen where
     * this package gets write-settings access. OK starts that screen with request code 50,
     * answered in onActivityResult; Cancel or back drop the request.
     */
    private void showWriteSettingsPermission(int soundType, int trackPosition) {
        this.pendingSoundType = soundType;
        this.pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirenex.lguduoanggrek"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    // Hands the reloaded playlist to the service, keeping the current track position where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The shown callers assign the new list to the playlist field first, so playlist and
        // newPlaylist are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                // When the service's list is not equal to the new one, the new list replaces it
                // only if isSamePlaylist calls it ours; otherwise the method returns and another
                // playlist keeps playing.
                if (!oldPlaylist.isEqual(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The saved index is kept if it still points at the service's current item.
                    // Otherwise that item is looked up in the new list, first as an item and then
                    // by URI; a current track moved from row 3 to row 5 ends with index 5. If both
                    // lookups give -1, the new list's index is left as it is.
                    int trackPosition = oldPlaylist.getCurrentIndex();
                    if (trackPosition == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackPosition = newPlaylist.indexOf(currentItem);
                            if (trackPosition == -1) {
                                trackPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackPosition)) {
                        newPlaylist.setCurrentIndex(trackPosition);
                    }
                }
                // Copies the player state, so the new list shows the same playback state as the
                // one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen rather than
     * queuing another.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * -1 means no toolbar title color was given, so the color is taken from the text color of the
     * toolbar_theme attribute; if that attribute is missing, activeIconColor keeps its previous
     * value. The inactive tint is the theme's secondary color derived from it. Shuffle and repeat
     * start with the inactive tint until updateShuffleIcon and updateRepeatIcon set the one for
     * their mode.
     */
    private void applyThemeColors(int toolbarTitleColor) {
        if (toolbarTitleColor == -1) {
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarTitleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                activeIconColor = toolbarTitleColor;
            }
        } else {
            activeIconColor = toolbarTitleColor;
        }

        inactiveIconColor = activeIconColor;
        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), activeIconColor);
        }

        // Play button
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }

        // Current time
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeIconColor);
        }

        // Previous button
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid row, not a live stream,
     * and phone support for ringtones (type 1); each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * broadcasts.
     */
    private void setRingtoneOrSound(int trackPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackPosition)) {
                    audioItem = playlist.getItem(trackPosition);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set even if the row lookup below fails, so the list's current row still
            // moves.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Plays only when the adapter has an item at the position and a service reference exists.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The intent targets the service's own class and play action and carries the row as
            // TRACK_INDEX.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Nulling the cached title view makes updatePlaybackUi treat the title as unset and
            // write it again from the service.
            trackTitleView = null;
            // audioService can remain set after a disconnect; rebinding then leaves the UI update
            // to onServiceConnected.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds audio_event from the lower-cased type word.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their label strings and throws IllegalArgumentException
     * for anything else; setRingtoneOrSound only passes those three.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelResId;
        switch (soundType) {
            case 1:
                labelResId = R.string.ringtone;
                break;
            case 2:
                labelResId = R.string.notification_sound;
                break;
            case 4:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(labelResId);
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so saved state and
     * no_track comparisons still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands the manager a playlist built with this activity's name, modes and owner class, then
     * starts the EXPAND action with the resource arrays of files, titles, descriptions and types,
     * asking for a save afterwards. PLAYLIST_EXPANDED, or an ERROR broadcast with status
     * ERROR_EXPANDING, stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550461_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio550461/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audio550461_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550461_track_files);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550461_track_titles);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550461_track_descriptions);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550461_track_types);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550461_playlist.json");
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once with this activity as click and menu listener; later calls only
     * swap its playlist. The scroll position and cache states are restored after that.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550461));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        syncCache();

        // Autoplay never interrupts playback: a request is carried out only if the service is
        // stopped, or paused on a different playlist. The request is used up either way; for
        // example, with the service playing another list, AutoPlayTrack 4 is dropped without
        // playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat settings live in this named preferences file, unlike the list position,
     * which uses getPreferences for this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirenex.lguduoanggrek.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. Because the saved lookup defaults to OFF, the playlist, service and
     * OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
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

    /**
     * Same order as getRepeatModeOrDefault, with SEQUENTIAL as both the stored default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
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

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    // Restore the scroll position of the top-most track in the list
    private void restoreListScroll() {
        // Reads the row index written by saveListState, or 0 when none was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index. Runs on pause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Save the index of the top visible track, to show the list in the same position on reload
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Zeroes the bar and the time text, looking the bar up first if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gate for most service-driven UI: false with no service reference, no playlist, or a service
     * playing a different list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write access to system settings became a runtime grant in API 23; older versions always have
     * it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone, which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinkTimer() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise refreshAnimating
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the pending request even when there is no item to collapse, so a later menu build
     * does not replay it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop nulls it. With the service on this
     * playlist it enables seeking, fills duration, position, total and title once prepared, and
     * starts the progress loop if playing; otherwise everything is reset to zeros and no_track,
     * blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the duration, so progress values are positions in the
                    // same unit TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());
                    // Only update the title text if it is not set yet
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call. Only user drags seek, so the
                // programmatic setProgress calls do not loop back into seekTo, and dragging while
                // another playlist plays only moves the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkTimer();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager receives the playlist through a static setter before the SAVE action starts; the
     * receiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.action.SAVE", null, this,
                Audio550461_PlaylistManager.class);
        service.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550461_playlist.json");
        Audio550461_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Leaves the field visible, so stopping mid-blink never hides the time; does nothing before
     * the time view has been looked up.
     */
    private void stopBlinkTimer() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id the row, which onContextItemSelected reads
     * back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs
     * phone support, and the track info entry a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550461_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from showWriteSettingsPermission. canWriteSettings is checked rather than
     * resultCode; with access granted and a request pending, the flow moves on to the storage
     * permission step, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackPosition != -1) {
                    // setSoundWithPermission stores and resets the pending fields itself.
                    setSoundWithPermission(pendingSoundType, pendingTrackPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and starts its current row;
     * pause and stop send service actions; previous and next go to the service only when it plays
     * this list, and otherwise just move the list's current row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play request asks for row 0.
                    serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When another list plays, previous only moves the highlight in this list, and the
                // rows are redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * An item id of -1 is not a row position, so the item goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent serviceIntent;
        switch (item.getGroupId()) {
            // Opens the progress dialog 3; its onPrepareDialog starts the fetch for
            // pendingTrackItem, and the result opens dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Write-settings access is checked first, and setSoundWithPermission then handles
                // storage permission. Without access the request waits for onActivityResult.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        showWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        showWriteSettingsPermission(2, index);
                    }
                }
                break;
            // Alarm uses sound type 3, which becomes ringtone type 4 later.
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        showWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Falls back to the app name when the built text is empty.
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            String messageText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppHelper.getAppName(this, preferredTheme))
                                    : nowPlayingText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it once the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Wraps a PLAY intent for this row in a PendingIntent handed to the cache
                        // download, so playback starts once the file is downloaded. It carries the
                        // playlist id, the manager's action prefix and a PendingIntent for loading
                        // the saved playlist. Separate request codes from IdGenerator keep the two
                        // PendingIntents from matching each other or earlier ones.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        serviceIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX", Audio550461_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio550461_PlaylistManager.createLoadIntent(this, "Audio550461_playlist.json");
                        serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY and the same PendingIntent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without autoplay; live streams and items that are not downloadable
            // are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row as a normal row click does.
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is the current track of this playlist in the
            // service.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Resets the stored position to 0. The current track is also sought back to the start,
            // while any other row only has its cache value reset, which needs the cache service.
            // Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or else through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views and state in order: inflates the controls, wires clicks, sets up the list,
     * restores saved fields, reads the autoplay extra, then gets the playlist directly or from the
     * manager. Binding to the services happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio550461_activity_title);

        // The stub is inflated before the lookups below so views from the music_controls layout
        // exist when they run; NO_ID keeps the inflated layout's own id.
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            if (stubView.inflate() == null) {
                stubView.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The same layout manager is used by saveListState and restoreListScroll to save and
        // restore the top row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (preferredTheme == -1) {
            preferredTheme = AppHelper.getThemeId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restores the dialog and title state written by onSaveInstanceState under the same
            // keys.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A fetch in flight counts like an open info dialog when choosing the load age
                // below.
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to autoplay from the launching intent, -1 when absent; it is used once the
            // playlist and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, with age
        // 86400000 normally and 0 when track info is shown or being restored, and a plain one is
        // built from the resource arrays and shown at once. When the manager is busy, its pending
        // broadcast delivers the playlist, and a fresh start only works out whether it is
        // expandable.
        if (!Audio550461_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550461_track_types, R.array.Audio550461_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio550461/playlist_5";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio550461_track_files,
                        R.array.Audio550461_track_titles, R.array.Audio550461_track_descriptions, R.array.Audio550461_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleModeOrDefault();
                trackBuilder.repeatMode = getRepeatModeOrDefault();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio550461_track_types, R.array.Audio550461_track_files);
            }
            // Resumes the refresh animation for an expansion that is already running.
            if (Audio550461_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the inflated track info view, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it. Dialog 3 is an indeterminate progress dialog shown while
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling drops the task and the pending item. A cancelled task
                        // delivers no result, so a late result is not shown.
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
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefresh is set, and a refresh animation requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenuItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * activity goes away.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saves the top row before expanding, so the list can scroll back to it after the new
            // list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu entries act only with a playlist; without one they fall through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            // With a prepared service, the message is listening_to with its now-playing text
            // (unless empty or no_track) plus the current item's shareable URI. Otherwise the
            // current item of this playlist is described by buildNowPlayingText, and an empty
            // message falls back to the app name.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                String messageText = shareMessage.length() == 0
                        ? getString(R.string.listening_to, AppHelper.getAppName(this, preferredTheme)) : shareMessage;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                result = true;
                break;
            // These return false, so super.onOptionsItemSelected still receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfiguration = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2, each section (artist, album, year,
     * stream info, description) has its heading, divider and text shown when its field is
     * non-empty and hidden otherwise. For dialog 3 it starts the fetch for pendingTrackItem, so
     * each showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows track_has_no_title instead.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out the newly
                            // filled text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream info unless the URI equals lastBadHtml, in which case only
            // the title is shown via AudioResult.empty(). Other items read metadata from the
            // bundled asset or from the URI.
            final AudioItem trackAudioItem = pendingTrackItem;
            if (trackAudioItem != null) {
                if (trackAudioItem.type.isLiveStream()) {
                    if (hasTextChanged(trackAudioItem.uri)) {
                        pendingTrackItem = trackAudioItem;
                        AudioLoader streamInfoTask = new AudioLoader(new Audio550461_TrackDownloadListener(this, trackAudioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackAudioItem.uri});
                        return;
                    }
                    showTrackInfo(trackAudioItem, AudioResult.empty());
                    return;
                }
                pendingTrackItem = trackAudioItem;
                TrackInfoListener listener = new Audio550461_TrackInfoCallback(this, trackAudioItem);
                // Assets are opened as file descriptors under the playlist folder; an IOException
                // drops the task and posts a runnable that shows the item without metadata.
                if (trackAudioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetMetadataTask;
                    try {
                        String mediaPath = trackAudioItem.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // Bundled files are opened under the playlist folder. For example, folder
                        // "Audio550461" and URI "a.mp3" give
                        // "Audio550461/a.mp3". A null or empty folder uses the URI
                        // alone.
                        String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + mediaPath : mediaPath;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio550461_ShowTrackRunnable(this, trackAudioItem));
                        }
                        return;
                    }
                }
                StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
                trackInfoTask = streamMetadataTask;
                streamMetadataTask.execute(new String[]{trackAudioItem.uri});
                return;
            }
            // Without a pending item, the error runnable is posted instead of starting a fetch.
            if (mainHandler != null) {
                mainHandler.post(new Audio550461_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the radio item matching the current shuffle and repeat modes before the menu opens;
     * repeat modes other than the two named ones check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleMenuItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int menuItemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(menuItemResId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes by setSoundWithPermission and become
     * ringtone types 1, 2 and 4 when granted. A denial does nothing, and the pending request is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For expandable playlists, reads the manager's status on return to the activity: EXPANDED
     * starts a new expansion, SAVED a load with the usual age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio550461_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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

    /**
     * Marks that state is being handed over for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate. The dialog's scroll position is taken from the live
     * view only while dialog 2 is showing; otherwise no scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewer != null) {
                trackInfoScrollY = scrollViewer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless a binding exists or is pending, binds the cache
     * service, registers each local receiver once per start, then updates the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to the player service
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the download state of the playlist's items.
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a failed bind is tried again on
            // the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio550461_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // A pending bind is also undone, so no connection callback arrives after the stop.
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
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
        // Dropping cached views makes the next start look them up again and ends the progress
        // loop, which needs seekBar.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no toolbar color. The control bar background changes only for a real color, while
     * the tints are always recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int toolbarTitleColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Reacts to playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service is given the list only if it
                // holds none or holds the previous version of this one.
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are read before the swap and written onto the new list, so the
                // user's choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audio550461_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the service keep its current track position before the
                    // list and icons are refreshed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // Saved again after loading; an expansion instead passes SAVE_AFTER_EXPANDING
                    // to the manager.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinkTimer();
                    }
                }
                return;
            }
            if ("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same player decision as for LOADED, made before the field is replaced.
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audio550461_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // ERROR broadcasts carry a PlaylistStatus name in STATUS; only ERROR_EXPANDING has an
            // effect, ending the animation started by expandPlaylist.
            if (!"com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirenex.lguduoanggrek.Audio550461.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringValue = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    // valueOf throws IllegalArgumentException on a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts, ignoring all of them unless the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE");
                intent.getIntExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and the pause button with zeroed progress; Stopped
                // resets progress and blanks a real title; Playing rebuilds the whole UI; Paused
                // shows play and starts the blinking.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinkTimer();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinkTimer();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinkTimer();
                        break;
                    default:
                        break;
                }
                // Refresh the list to show the current row and states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar and text to the broadcast position, 0 if the extra is missing; nothing
            // happens while seekBar is null after onStop.
            if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is blanked while the player
                // is stopped and a real title is showing, so old text does not come back.
                if (trackText != null && trackText.length() != 0) {
                    // When stopped, don't show the old now-playing text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                } else {
                    trackText = getString(R.string.no_track);
                }
                setTrackTitle(trackText);
                return;
            }
            if (!"com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title line when it has one.
                String messageText = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    /** Starts the cache sync task once both the cache service and the playlist are there. */
    private void syncCache() {
        // Needs both the cache service and a playlist. The earlier task is cancelled, so only the
        // newest one updates the rows.
        if (audioCacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's playlist and services through it.
         */
        Audio550461 activity;

        /**
         * Runs off the main thread, reading the playlist, cache service and player once at the
         * start. For each row it matches the cache flag to the file, starts queued downloads when
         * auto download is on, marks stale PLAYING or STREAMING rows as STOPPED, and copies the
         * player state onto the current row. Returns whether any row changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService playerService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next sync.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean backgroundDownload = CachePreferences.isAutoDownloadEnabled();
                if (playerService != null) {
                    boolean inCurrentPlaylist = currentPlaylist.isSamePlaylist(playerService.getPlaylist());
                    // Only look at the current item if the service plays our playlist
                    AudioItem currentItem = inCurrentPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = currentPlaylist.size();
                    changed = false;
                    // The loop also stops when the task is cancelled, as syncCache and onStop do.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem playlistItem = currentPlaylist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag needs caching enabled and the file present;
                                    // otherwise the flag is cleared.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentCacheState = cacheItem.state;
                                // Queued items are downloaded only with auto download on, and only
                                // if downloadable and not live.
                                if (backgroundDownload && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING)
                                        && (!inCurrentPlaylist || !isCurrentTrack)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is marked STOPPED.
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of this list gets the player's state whether or not
                            // the cache service knew the item before.
                            if (inCurrentPlaylist && isCurrentTrack) {
                                // Mirror the player's state
                                CacheItem.CacheState playerCacheState;
                                // Playing gives STREAMING or PLAYING depending on isStreaming, and
                                // paused gives PAUSED; any other player state leaves the row's
                                // status as it is.
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        playerCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    playerCacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, playerCacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag and downloaded state are matched to
                    // the files; playback states are left as they are.
                    int playlistSize = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem playlistItem = currentPlaylist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
