/*
 * Runs a playlist screen: it lists audio tracks in a RecyclerView, offers play, pause, stop,
 * previous, next, shuffle and repeat controls, and shows a seek bar, the track times and a
 * now-playing title. Playback commands go to a bound AudioService as start-service intents, and
 * its local broadcasts come back through AudioServiceReceiver to update the controls. The playlist
 * is either built directly from resource arrays or loaded, expanded and saved by
 * Audio550467_PlaylistManager, whose broadcasts replace the playlist field and refresh the list.
 * onStart binds the audio and cache services and registers the receivers, and onStop undoes each
 * step, so the bound and binding flags must stay paired with those calls. Once the cache service
 * connects, CacheSyncTask brings each item's cache flag and state into line with the files on disk
 * and with the player, and long-press menus start the track info, set-as-sound, share and cache
 * actions.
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
 * Passes itself to the PlaylistAdapter built in refreshList as both the item-click listener and
 * the context-menu listener, and to every control button as the click listener, so onItemClick,
 * onCreateItemContextMenu and onClick all arrive here.
 */
public class Audio550467 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;

    /**
     * One checker is shared by every instance; isParentReachable asks it about the "material" key
     * on each call rather than caching the answer here.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    // Context menu groups.  The menu item id carries the track index.

    private static final int LIST_CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm values 1, 2 and 3 are also used as permission request
     * codes by setSoundWithPermission, which is how onRequestPermissionsResult knows which sound
     * type a granted storage permission was for.
     */
    private static final int LIST_CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int LIST_CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int LIST_CONTEXT_GROUP_SHARE = 4;
    private static final int LIST_CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 choose cache and playback actions in onContextItemSelected: play once
     * downloaded, download only, cancel, stream or play the file, pause, stop, reset the resume
     * position and delete the cached file.
     */
    private static final int LIST_CONTEXT_GROUP_CACHE_PLAY = 11;
    private static final int LIST_CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
    private static final int LIST_CONTEXT_GROUP_CACHE_CANCEL = 13;
    private static final int LIST_CONTEXT_GROUP_CACHE_STREAM = 14;
    private static final int LIST_CONTEXT_GROUP_CACHE_PLAY_FILE = 15;
    private static final int LIST_CONTEXT_GROUP_CACHE_PAUSE = 16;
    private static final int LIST_CONTEXT_GROUP_CACHE_STOP = 17;
    private static final int LIST_CONTEXT_GROUP_RESET_RESUME_POSITION = 18;
    private static final int LIST_CONTEXT_GROUP_DELETE_FILE = 19;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow:
     * DIALOG_TRACK_INFO shows the finished info, and REQUEST_GET_TRACK_INFO is the progress dialog
     * whose prepare step starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int REQUEST_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to
     * continue a set-as-sound request.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed to the playlist manager as the greatest
     * age a saved playlist may have and still be used.
     */
    private static final long ONE_DAY_MILLISECONDS = 86400000L;

    /**
     * Set from onToolbarSwatchReady and used as the background color of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText. It is saved and restored with the instance state and
     * compared with R.string.no_track to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Set when audioConnection connects and dropped in onDestroy; until then nearly every playback
     * path checks it for null and does nothing.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * True from a successful bindService in onStart until onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * Volatile because CacheSyncTask and isCachedFilePresent read it on a background thread while
     * the main thread sets it on connect and clears it in onStop.
     */
    private volatile AudioCacheService audioCacheService;

    /**
     * Registered in onStart and released in onStop, like audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's loaded, not-loaded, expanded, saved and error broadcasts
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private Audio550467.CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /* package */ int trackInfoScrollY;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;

    /* package */ AudioItem pendingTrackItem;
    /* package */ TrackInfoLoader trackInfoTask;
    /* package */ volatile String lastHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand; the playlist
     * is then loaded, saved and refreshed through the manager, and the value survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;

    // Set when a freshly loaded playlist should start playing from its first track.

    private boolean refreshPending;

    /**
     * Set true when a non-configuration instance is retained for a configuration change, and back
     * to false in onPause.
     */
    private boolean configChanging;

    /**
     * Found in onCreate; several methods call getAdapter on it without a null check, so they rely
     * on onCreate having run.
     */
    protected RecyclerView recycler;

    /**
     * Used by saveListPosition and restoreListPosition to read and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item, found in onCreateOptionsMenu only when refreshNeeded is true and null
     * otherwise; the refresh animation is its expanded action view.
     */
    private MenuItem refreshMenuItem;

    // The refresh animation is started once the menu is ready if it was
    // requested before.

    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved with the instance state.
     */
    private boolean refreshNeeded;

    /* package */ boolean showingTrackInfo;

    /**
     * The list on screen. It is replaced by the manager's broadcasts, or by the service's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheDownloadHolder cacheHolder;

    /**
     * This view and the ones below are found lazily through findViewById; onStop nulls seekBar and
     * titleView so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* package */ int appIcon = -1;

    /**
     * Holds a set-as-sound request while a permission dialog or the settings screen is open, with
     * -1 meaning none. Each path that ends the request resets both this and pendingItemIndex.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the one showing instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Placeholder tints; applyThemeColors in onCreate replaces both before any icon is drawn.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true once audioConnection connects, and serviceBinding from the
     * bindService call until onStop. Together they stop onStart from binding twice and let onStop
     * unbind while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These switches start as true and gate both the context menu entries and their handlers;
     * shareInMenu decides whether the share action stays in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Flipped by the blinker runnable on each run, so the current time alternates between shown
     * and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Made on the main thread when the activity is constructed, so runnables posted from the track
     * info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * by refreshList or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title comes from the screen's title string resource.
        return getString(R.string.Audio550467_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ThemeChecker with the "material" key on every call.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Uses audio_main, which holds the music_controls ViewStub, the track_title and time views
        // and the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // Brings the cache flags and states of the playlist items in line with
    // the cached files and the player.

    /* package */ final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; syncCache assigns it right after building the task.
         * doInBackground reads this activity's fields from a worker thread.
         */
        Audio550467 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            AudioCacheService cacheService = activity.audioCacheService;

            // Without both a playlist and a bound cache service nothing is touched and the result
            // stays false, so onPostExecute leaves the list alone.
            if (playlist != null && cacheService != null)
            {
                // Both preferences are read once per run and apply to every item in the loop.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // True only when the service's playlist is this same list. Otherwise the
                    // current item is an empty item that no real track matches, so no item is
                    // treated as current.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (playing)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    // The loop checks isCancelled before each item, so a task replaced by
                    // syncCache or cancelled in onStop stops partway.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            // Only items the cache service already tracks are reconciled; the
                            // player-state step below still runs for the current item.
                            if (cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A flagged item keeps its flag only while the cache is enabled
                                // and its file exists.
                                if (cacheItem.cached)
                                {
                                    // Unflag the item if the cache is disabled or its file is gone.

                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Only flag the item if the cache is enabled and the saved file exists.

                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is taken from the CacheItem fetched above, before any
                                // of this pass's updates were made.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued items start downloading unless
                                // they are live streams or not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !itemIsCurrent))
                                {
                                    // Marked as playing, but the player isn't playing it.

                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is copied from the player: streaming
                            // becomes STREAMING, other playback becomes PLAYING, and paused
                            // becomes PAUSED. Any other player state leaves the entry alone
                            // through the continue below.
                            if (playing && itemIsCurrent)
                            {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                // This marks a change on every run while the current track plays
                                // or is paused, so the list is redrawn each time the sync runs.
                                cacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only the cache flags are reconciled; there is no
                    // auto-download and no playing-state work.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    // Flag and file agree, so the item is skipped without counting
                                    // a change.
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Only unflagged items whose download finished need work here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any item reaching this point had its flag or state changed.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Unboxes the Boolean returned by doInBackground.
            Boolean changedResult = (Boolean) result;

            // Redraws the whole list only when a live task changed something and the recycler
            // still exists.
            if (!isCancelled() && changedResult && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getAnalyticsEventName()
    {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Start the animation on the refresh icon.
    //
    // It may be pending if the menu isn't ready yet.  We'll do it later in
    // that case.

    private void startRefreshAnimation()
    {
        // With the menu item ready, its action view is expanded and the pending flag is cleared;
        // otherwise the flag asks onCreateOptionsMenu to start the animation once it finds the
        // item.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Registered with the local broadcast manager in onStart for the state, position, now-playing
     * text, track and error actions, and delivered on the main thread so it can touch the views
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore the service while it plays another playlist.

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // the service must always send one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // While a track prepares, the pause button shows, blinking stops and the bar
                    // and time return to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // On stop the controls reset and the title is blanked, unless it already shows
                    // the no-track text.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                    }
                    break;
                    // updatePlayerUi also reads the duration and starts the once-a-second progress
                    // updates.
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                    }
                    break;
                    // Paused playback makes the current time blink until the next Preparing,
                    // Stopped or Playing state.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                    }
                    break;
                    default:
                    break;
                }

                // Notify the list so it can update the icons.

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text is shown as the no-track string. A non-empty text while the
                // service is stopped is blanked, unless the title already shows no-track: for
                // example, a stopped player that sends its last title leaves the title empty.
                String text = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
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

    // Receive broadcast messages from the playlist manager.

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Whether the player holds this list is decided before the playlist is replaced: true
            // when the service has no list or the same list as the old one. The loaded list gets
            // the stored shuffle and repeat modes, is shown, written back and handed to the
            // service.
            if ("com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                boolean playingThisList;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingThisList = true;
                }
                else
                {
                    playingThisList = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager passes the playlist through a static slot rather than the intent; a
                // null slot leaves the current list in place.
                Playlist newPlaylist = Audio550467_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    // Saved back through the manager, as expandPlaylist also asks for after
                    // expanding.
                    savePlaylist();

                    // When the player held no list or the same list, it is given the new instance
                    // even in the case where syncServicePlaylist returned without handing it over.
                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls for the new list and restarts the blink if the player
                    // is paused on it.
                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resource arrays, which also
                // starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, without the extra save, since expandPlaylist asks the
                // manager to save after expanding. The refresh animation stops even if the slot is
                // empty.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                boolean playingThisList;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingThisList = true;
                }
                else
                {
                    playingThisList = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio550467_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local shadows the statusText field, so the title text is not touched here.
                String statusText = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        // Only a failed expansion stops the refresh animation; other error
                        // statuses change nothing on screen.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                        }
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service, which is read directly instead of
            // calling the service through the binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switchCache is given the shared cache file before mergeAndDelete is given this
            // screen's own file name; syncCache then reconciles the list against the result.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio550467_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The bound flag and the download holder are dropped; audioCacheService itself is
            // cleared in onStop.
            cacheBound = false;

            cacheHolder = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Taken from the binder's service reference, like the cache service above.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Controls are refreshed at once now that the service exists, and the time blinks if
            // the service is paused on this list.
            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlink();
                }
            }
            // A service with no list, or an empty one, takes this screen's list with no
            // auto-resume. A service already holding the same list gives its own instance to this
            // screen and the adapter, so both share one current index and state. A different
            // non-empty list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist playerPlaylist = audioService.getPlaylist();

                if (playerPlaylist == null || playerPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(playerPlaylist))
                    {
                        playlist = playerPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }

                // A track asked for by the launching intent wins over a pending refresh start;
                // both requests are cleared once one has run.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are updated after the handoff, since the repeat and shuffle fallbacks may read
            // the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; serviceBinding stays until onStop, so onStart won't
            // bind again meanwhile.
            serviceBound = false;
        }
    };

    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run shows or hides the current time and flips blinkVisible; startBlink and
            // stopTimeBlink start and stop the Blinker that calls it.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* package */ Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms through the seek bar while the service reports playing,
        // so it stops on its own after pause or stop. A position of -1 shows the time as 0:00.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Null or empty messages are ignored. The toast is made once with an empty text and then only
     * given new text, so each message replaces the last.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * From API 23 (Android M) writing system settings needs a special grant that
     * Settings.System.canWrite reports; earlier versions grant it with the manifest, so the result
     * is true.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * First step of setting a sound when the write-settings grant is missing. The request is kept
     * in the pending fields, OK opens the system screen for this package, and onActivityResult
     * resumes with setSoundWithPermission; Cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int soundGroup, int itemIndex)
    {
        this.pendingSoundType = soundGroup;
        this.pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent granting = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                granting.setData(Uri.parse("package:com.brirenex.lguduoanggrek"));

                                // The result comes back to onActivityResult under request code 50.
                                startActivityForResult(granting, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                Audio550467.this.pendingSoundType = -1;
                                Audio550467.this.pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio550467.this.pendingSoundType = -1;
                        Audio550467.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of setting a sound: checks the storage permission. If a rationale is needed, a
     * dialog asks first; if not, the permission is requested with the group as the request code;
     * if already granted, the sound is set and the request cleared. Example: the ringtone group 1
     * requests with code 1, and onRequestPermissionsResult case 1 calls setAsSound with
     * TYPE_RINGTONE.
     */
    private void setSoundWithPermission(int soundGroup, int itemIndex)
    {
        this.pendingSoundType = soundGroup;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingSoundType was set to soundGroup on entry, so this
                                        // is the same request code the direct path uses.
                                        ActivityCompat.requestPermissions(Audio550467.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        Audio550467.this.pendingSoundType = -1;
                                        Audio550467.this.pendingItemIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio550467.this.pendingSoundType = -1;
                                Audio550467.this.pendingItemIndex = -1;
                            }
                        });
                // Both returns leave the pending fields set; the dialog's listeners or the
                // permission result clear them.
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundGroup);
            return;
        }

        // Maps each context group to its RingtoneManager type; other groups do nothing.
        switch (soundGroup)
        {
            case LIST_CONTEXT_GROUP_RINGTONE:
            {
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case LIST_CONTEXT_GROUP_NOTIFICATION_SOUND:
            {
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case LIST_CONTEXT_GROUP_ALARM_SOUND:
            {
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
            break;
        }
        this.pendingSoundType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * The request code is the context group passed to requestPermissions, and the track comes from
     * pendingItemIndex saved before the request. A denial sets nothing, and every outcome,
     * including unknown codes, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case LIST_CONTEXT_GROUP_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case LIST_CONTEXT_GROUP_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case LIST_CONTEXT_GROUP_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Each check has its own long toast: external storage mounted, a playlist, a valid index and
     * item, not a live stream, and a phone radio when a ringtone is asked for. Only when all pass
     * is SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // An out-of-range index leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        // Only ringtones need a phone radio; notification and alarm sounds can be
                        // set on any device.
                        if (isTelephonyAvailable() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(serviceIntent);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private boolean isTelephonyAvailable()
    {
        boolean available;

        // PHONE_TYPE_NONE means the device has no phone radio. When the manager can't be obtained,
        // telephony is assumed available.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            available = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            available = true;
        }

        return available;
    }

    private static boolean isExternalStorageMounted()
    {
        // True only when the external storage state is exactly MEDIA_MOUNTED; read-only and
        // unmounted states count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeName(int value)
    {
        int resourceId;

        // Only the ringtone, notification and alarm types are accepted; anything else throws
        // IllegalArgumentException, and every caller here passes one of the three.
        switch (value)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceId = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM:
            {
                resourceId = R.string.alarm_sound;
            }
            break;
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + value);
            }
        }

        return getString(resourceId);
    }

    private String describeItem(AudioItem item)
    {
        // Builds share text from a track. A title gets the non-empty artist, album and year in
        // parentheses, comma-separated, then the URI when the item says it is shareable. Example:
        // title "Song", artist "A", no album, year "1999", shareable URI "u" gives "Song (A, 1999)
        // u". Without a title only a non-empty URI is used, and the text is wrapped in the
        // listening_to string.
        String text = "";

        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemTitle += " (";
                    if (hasArtist)
                    {
                        itemTitle += artist;
                        if (hasAlbum)
                        {
                            itemTitle += ", " + album;
                        }
                        if (hasYear)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        itemTitle += album;
                        if (hasYear)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                boolean showsUri = item.hasShareableUri();

                if (showsUri)
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    text = itemTitle + item.uri;
                }
                else
                {
                    text = itemTitle;
                }
            }
            else
            {
                // An untitled item falls back to its URI; a null item or one with neither leaves
                // the text empty before wrapping.
                String itemUri = item.uri;

                if (itemUri != null && itemUri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            // Play hands this list to the service and asks it to play the list's current index, or
            // 0 without a list, using player type 0.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Mirrors previous: the service advances when it plays this list, or else the
                // list's own index advances as a manual step.
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleType = getShuffleMode();

                if (shuffleType == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleType, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each.
                Playlist.RepeatMode repeatType = getRepeatMode();
                switch (repeatType)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // True when the track info dialog was showing or a lookup was in progress before
        // recreation; it decides how old a saved playlist may be.
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550467_activity_title);

        // The controls layout is inflated in place of the stub. With the inflated id set to NO_ID,
        // the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsLayout = stub.inflate();
            if (controlsLayout == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are wired here and cached in fields for updatePlayPauseButtons.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // onCreate must run before any method that reads recycler; setHasFixedSize tells it that
        // adapter changes won't resize it.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The theme id is looked up once; the share actions pass it to AppHelper.getAppName.
        if (appIcon == -1)
        {
            appIcon = AppHelper.getThemeId(this);
        }

        // Restores the track info state. A pending lookup item means a lookup was interrupted, so
        // trackInfoPending is forced on and the playlist is reloaded at once below.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;

            // lastHtml is later compared with a live stream's URI by isHtmlChanged to decide
            // whether its info is fetched again.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is shown at once, before the service connects.
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Consumed later by refreshList or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;

        // When the manager is idle, the screen either loads a saved expanded playlist through the
        // manager or builds the list at once from the resource arrays.
        if (!Audio550467_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550467_track_types, R.array.Audio550467_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Reload right away while track info is involved, otherwise
                // accept a saved playlist up to a day old.

                long maxAge;

                if (!showingTrackInfo && !trackInfoPending)
                {
                    maxAge = ONE_DAY_MILLISECONDS;
                }
                else
                {
                    maxAge = 0L;
                }

                // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
                // reaches the receiver that onStart registers.
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that needs no expansion is built here from the files, titles,
                // descriptions and types arrays, with the same name, expand mode and owner that
                // expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio550467/playlist_9";
                builder = builder.addTracks(
                        this,
                        R.array.Audio550467_track_files,
                        R.array.Audio550467_track_titles,
                        R.array.Audio550467_track_descriptions,
                        R.array.Audio550467_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // Stored modes are applied at build time, so the icons and the list agree from the
                // start.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, only a fresh start works out whether the list is
            // expandable; a recreated screen keeps the restored values. An expansion in progress
            // restarts the refresh animation.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio550467_track_types, R.array.Audio550467_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio550467_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout; onDelayedAdLoad does the same later.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display may be null, in which case rotation stays -1.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // real colors.
        applyThemeColors(-1);
    }

    // Hands the playlist to the service, keeping the service's current track
    // selected in it when both describe the same list.

    private void syncServicePlaylist(Playlist playlist)
    {
        // Does nothing without both a service and a playlist. Callers assign the field before
        // calling, so the parameter and this.playlist are usually the same instance.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.sync();

                // When the service's list equals this screen's, there is nothing to carry over. A
                // different playlist stops here without a handoff; the same playlist in another
                // instance has the player's current track located in the new one.
                if (!servicePlaylist.isEqual(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when its item is the current item.
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by URI. Example: the service index is 3, but the playing track sits at
                    // index 5 of the new list, so indexOf finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that can't be found, -1, leaves the list's current index as it was.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so saveListPosition stores it with the current track.
                playlist.playerState = audioService.getState();
            }

            // The playback start position is reset with each handoff.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Built once and cached by the managed-dialog system; trackInfoView keeps the inflated
            // layout so onPrepareDialog can fill it each time. OK and cancel both clear
            // showingTrackInfo so the dialog isn't reopened after recreation.
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case REQUEST_GET_TRACK_INFO:
            {
                // An indeterminate progress dialog; onPrepareDialog starts the lookup each time it
                // is shown.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds a fresh one and starts a new lookup.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(REQUEST_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    private void setTitleText(String text)
    {
        // Stored even when the view is missing, so onSaveInstanceState can keep it and the restore
        // can show it.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        // The manager service reads the named playlist file, accepting it only if it is newer than
        // maxAgeMillis, and reports back by broadcast.
        intent = new Intent(
                "com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.action.LOAD",
                null, this, Audio550467_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550467_playlist.json");
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void setTrackInfo(AudioItem item, AudioResult result)
    {
        String shoutcastText;

        // Fills the dialog fields from a metadata result; the empty result is recognized by
        // identity and treated like no result.
        if (result != null && result != AudioResult.empty())
        {
            final String newLine = System.getProperty("line.separator");

            // A result song title is added below the item title after a blank line. Example: item
            // "Radio" and song "X" give "Radio", an empty line, then "X".
            if (result.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // status not zero reads as online. The listener counts, peak, maximum and bitrate
            // lines follow, each on its own line.
            shoutcastText = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    void onTrackInfoLoaded(final AudioItem item, final AudioResult result)
    {
        // The task references are cleared at once, so a later save won't keep the item as pending.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // Dialog work is posted to the main-thread handler: the progress dialog is removed,
            // the fields are filled, the scroll is reset to the top and the info dialog is shown.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(REQUEST_GET_TRACK_INFO);

                    setTrackInfo(item, result);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification)
    {
        // The mode goes to the service and the list, the icon is redrawn, and the mode is stored
        // with commit, which writes synchronously. Menu callers pass a null message, so no toast
        // is shown.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the preference so the default will be the same next time.

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0)
        {
            showToast(notification);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference wins. loadRepeatPref returns null only when getPrefs gives no
        // preferences object, and only then are the playlist, the service and finally OFF
        // consulted.
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView preferenceButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (preferenceButton != null)
        {
            int colorValue;

            // OFF draws the plain repeat icon in the accent tint; ONE_TRACK draws the repeat-one
            // icon in the primary tint; ALL_TRACKS draws the plain icon in the primary tint. The
            // tint set after the switch is the one that lasts.
            switch (mode)
            {
                case OFF:
                {
                    preferenceButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorValue = accentColor;
                }
                break;
                case ONE_TRACK:
                {
                    preferenceButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorValue = primaryColor;
                }
                break;
                case ALL_TRACKS:
                {
                    preferenceButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    preferenceButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorValue = primaryColor;
                }
                break;
                default:
                {
                    preferenceButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    preferenceButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            preferenceButton.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A stored value that isn't a RepeatMode name makes valueOf throw; a missing value
            // reads as OFF.
            String modeValue =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeValue);
        }

        return mode;
    }

    private boolean isHtmlChanged(String baseUri)
    {
        // A null URI never counts as changed. With lastHtml still null, any non-null URI counts as
        // changed and is fetched.
        return baseUri != null && !baseUri.equals(lastHtml);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification)
    {
        // Turning shuffle on reshuffles this screen's list each time.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        // The service's list takes the same mode. When shuffling, it is reshuffled only if
        // hasSameOrder reports an order that differs from this screen's list, or when this screen
        // has no list.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needsShuffle;
                if (playlist != null)
                {
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                else
                {
                    needsShuffle = true;
                }

                if (needsShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the preference so the default will be the same next time.

        SharedPreferences prefs = getPrefs();
        // The choice is stored under "PLAYLIST_MODE" in the same preferences file as the repeat
        // mode.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0)
        {
            showToast(notification);
        }
    }

    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A missing value reads as SEQUENTIAL; an unknown name makes valueOf throw.
            String modeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeValue);
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same fallback chain as getRepeatMode: stored preference, then the playlist, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = loadShufflePref();

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int colorValue;

            // SEQUENTIAL draws the shuffle icon in the accent tint. SHUFFLE keeps whatever
            // drawable is already set and only applies the primary tint.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorValue = accentColor;
                }
                break;
                case SHUFFLE:
                {
                    colorValue = primaryColor;
                }
                break;
                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIcon.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        // Reads both modes through their getters, so the stored preferences decide the icons.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private SharedPreferences getPrefs()
    {
        // This named file holds shuffle and repeat. The list position lives in the activity's own
        // getPreferences file instead.
        return getSharedPreferences("com.brirenex.lguduoanggrek.AudioActivity", Context.MODE_PRIVATE);
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Saves the first fully visible row, with -1 (no row fully visible) stored as 0,
            // together with the player state and current track. Called from onPause and before a
            // manual refresh.
            int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (selectedIndex == -1)
            {
                selectedIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", selectedIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Only the scroll row is restored here; the stored track and state are not read back
            // by this method.
            int selectedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            // Looked up lazily, so calls made before the controls are inflated or after onStop do
            // nothing harmful.
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar()
    {
        // The seek bar reference is found again if onStop cleared it.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playback is on and the player holds this list. Example: the
        // service plays another screen's list, so the play button stays visible here.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFilePresent(String path)
    {
        // The volatile field is read once into a local, so the null check and the path lookup use
        // the same service on the background thread. A null or empty file name counts as missing.
        AudioCacheService service = audioCacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getItemPath(path)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu items carry the track index as their id, so -1 goes to super. Each known group
        // returns true once handled, even when a check below stops the action.
        int itemIndex = item.getItemId();

        if (itemIndex != -1)
        {
            int itemGroupId = item.getGroupId();
            switch (itemGroupId)
            {
                case LIST_CONTEXT_GROUP_TRACK_INFO:
                {
                    // Only the item is stored here; showing the progress dialog makes
                    // onPrepareDialog start the lookup.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null)
                        {
                            pendingTrackItem = trackItem;

                            showDialog(REQUEST_GET_TRACK_INFO);
                        }
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_RINGTONE:
                {
                    // Setting a sound has two permission steps: the write-settings grant (settings
                    // screen, then onActivityResult) and then the storage permission
                    // (setSoundWithPermission).
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(LIST_CONTEXT_GROUP_RINGTONE, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(LIST_CONTEXT_GROUP_RINGTONE, itemIndex);
                        }
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_NOTIFICATION_SOUND:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(LIST_CONTEXT_GROUP_NOTIFICATION_SOUND, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(LIST_CONTEXT_GROUP_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_ALARM_SOUND:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(LIST_CONTEXT_GROUP_ALARM_SOUND, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(LIST_CONTEXT_GROUP_ALARM_SOUND, itemIndex);
                        }
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_SHARE:
                {
                    // The share text comes from describeItem, with the app name as a fallback when
                    // it is empty.
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem link = playlist.getItem(itemIndex);

                            if (link != null)
                            {
                                String text = describeItem(link);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppHelper.getAppName(this, appIcon));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_CACHE_PLAY:
                {
                    // Only downloadable tracks that aren't live streams are cached. The intent
                    // built here goes to AudioService once the download finishes, carrying the
                    // index, playlist id, manager key prefix, title and a pending intent that
                    // reloads the playlist file.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents whose intents differ only in extras are treated as
                            // the same one, so reusing a code would hand an older track index or
                            // title to this download.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio550467_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", title);
                            }
                            // The reload intent gets its own fresh request code for the same
                            // reason as the play intent above.
                            Intent loadIntent = Audio550467_PlaylistManager.buildLoadIntent(this, "Audio550467_playlist.json");
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            // Sent once the file has been cached, to start playing it.

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the URI, the
                                // autoplay flag and the pending intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_CACHE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Download without autoplay: by intent when the cache service isn't
                            // bound, or by a direct call.
                            if (audioCacheService == null)
                            {
                                Intent cacheIntent = new Intent(
                                        "com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.brirenex.lguduoanggrek.extra.AUTOPLAY", false);

                                startService(cacheIntent);

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_CACHE_CANCEL:
                {
                    // Cancel needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_CACHE_STREAM:
                case LIST_CONTEXT_GROUP_CACHE_PLAY_FILE:
                {
                    // Both the stream and play-file entries use the normal play path.
                    playTrack(itemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case LIST_CONTEXT_GROUP_CACHE_PAUSE:
                {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the player holds, and they turn off auto-resume first.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_CACHE_STOP:
                {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_RESET_RESUME_POSITION:
                {
                    // For the current track the player also seeks to 0 before the stored value is
                    // cleared; for any other track only the cache service's stored value is reset.
                    // The list is redrawn when anything was done.
                    if (audioService != null && playlist != null)
                    {
                        boolean refreshing = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemValue(playlist.getUri(itemIndex), 0);
                            }
                            refreshing = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getUri(itemIndex), 0);
                            refreshing = true;
                        }

                        if (refreshing)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case LIST_CONTEXT_GROUP_DELETE_FILE:
                {
                    // Deletes the cached file directly when the cache service is bound, or by a
                    // DELETE intent otherwise.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent(
                                        "com.brirenex.lguduoanggrek.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", audioItem.uri);
                                startService(intent);

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is shown. For the info dialog, each section shows its
        // heading, rule and text when its value is non-empty and hides all three otherwise, so the
        // blanks set by setTrackInfo hide artist, album and year.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String textString;
                    // An empty title shows the track-has-no-title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textString = trackInfoTitle;
                    }
                    else
                    {
                        textString = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(textString);
                }

                View horizontal;

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHorizontalRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist section.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistHorizontalRule != null)
                    {
                        artistHorizontalRule.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistHorizontalRule != null)
                    {
                        artistHorizontalRule.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHorizontalRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                // Album section, with the same show and hide rule.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumHorizontalRule != null)
                    {
                        albumHorizontalRule.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumHorizontalRule != null)
                    {
                        albumHorizontalRule.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                horizontal = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                // Year section.
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (horizontal != null)
                    {
                        horizontal.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (horizontal != null)
                    {
                        horizontal.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontal = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // Metadata section, filled only for live streams by setTrackInfo.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (horizontal != null)
                    {
                        horizontal.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (horizontal != null)
                    {
                        horizontal.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                horizontal = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                // Description section; only this one restores a scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (horizontal != null)
                    {
                        horizontal.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after layout, when the text has a
                            // height; trackInfoScrollY is 0 for fresh info or the saved value
                            // after recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (horizontal != null)
                    {
                        horizontal.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == REQUEST_GET_TRACK_INFO)
        {
            // Picks a lookup from the pending item. A live stream is fetched only when its URI
            // differs from lastHtml, otherwise the empty result is shown at once. Assets are read
            // through a file descriptor, and other tracks through stream metadata.
            final AudioItem item = pendingTrackItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isHtmlChanged(item.uri))
                    {
                        pendingTrackItem = item;

                        AudioLoader infoTask = new AudioLoader(new Audio550467_TrackDownloadListener(this, item));
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        onTrackInfoLoaded(item, AudioResult.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    TrackInfoListener listener = new Audio550467_TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String path = item.uri;

                            // A non-empty playlist folder prefixes the asset path. Example: folder
                            // "music" and URI "a.mp3" give "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException exception)
                        {
                            // If the asset cannot be opened, the title and description are posted
                            // alone, so the progress dialog still closes and the title and
                            // description are shown.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio550467_ShowTrackRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no item to look up, the progress dialog is removed on a later pass instead
                // of from inside the prepare call, and a toast says the info could not be had.
                if (handler != null)
                {
                    handler.post(new Audio550467_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        AudioItem track;

        // Every entry uses order 0, so entries appear in the order they are added.
        int groupOrder = 0;

        // An invalid index or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            track = playlist.getItem(itemIndex);

            if (track != null)
            {
                // Track info is offered only when the item itself could be read.
                menu.setHeaderTitle(track.title);
                menu.add(LIST_CONTEXT_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (this.ringtoneEnabled && isTelephonyAvailable())
            {
                menu.add(
                        LIST_CONTEXT_GROUP_RINGTONE,
                        itemIndex,
                        groupOrder,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(
                        LIST_CONTEXT_GROUP_NOTIFICATION_SOUND,
                        itemIndex,
                        groupOrder,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(
                        LIST_CONTEXT_GROUP_ALARM_SOUND,
                        itemIndex,
                        groupOrder,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled)
            {
                menu.add(
                        LIST_CONTEXT_GROUP_SHARE,
                        itemIndex,
                        groupOrder,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        AudioItem item;

        if (playlist != null)
        {
            // The current index moves even when no service is bound, so a later play starts from
            // this track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null)
        {
            // The item comes from the adapter; without an adapter nothing plays.
            item = (AudioItem)adapter.getItem(index);
        }
        else
        {
            item = null;
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing titleView makes updatePlayerUi treat the title as unset and show the
            // service's now-playing text.
            titleView = null;

            // When not yet bound, the play intent also binds, and onServiceConnected updates the
            // controls instead of this method.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up again on each call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or a service playing another list, the controls go idle: the bar is
            // disabled, the times read 0:00, the title reads no-track and the list is redrawn.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                // Duration and position are read only after the player is prepared; -1 from either
                // is shown as 0:00.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title is unset or
                    // shows no-track, so an error message stays until a new state arrives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position;
                    String currentTime;

                    position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only the user's own drags are acted on. The bar seeks only while the
                        // player still holds this list, but the time text follows the drag either
                        // way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running lookup and drops the service reference; the unbinding happens in
        // onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            case R.id.refresh:
            {
                // The scroll position is saved before the list is replaced by the expansion.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
            }
            break;
            case R.id.repeat_mode_all:
            {
                // Without a playlist these items return false and fall through to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
            break;
            case R.id.share:
            {
                String title = "";

                // A prepared player shares its now-playing text plus the current item's URI when
                // it is shareable; otherwise the list's current item is described.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        title = describeItem(playlist.getCurrentItem());
                    }
                }

                // An empty text falls back to the listening_to string with the app name.
                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, AppHelper.getAppName(this, appIcon));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                this.startActivity(sendIntent);

                result = true;
            }
            break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returns false although the mode was changed, so super also sees the item.
                result = false;
            }
            break;
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
            }
            break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
            }
            break;
            default:
            {
                result = false;
            }
            break;
        }

        // Unhandled items, and those that return false, go to super.
        return result || super.onOptionsItemSelected(item);
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopTimeBlink()
    {
        // The time is made visible again when blinking stops, so it isn't left hidden mid-blink.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu item that matches the current shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_off;
                }
                else
                {
                    itemId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat defaults to the off item, and the switch picks single or all.
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                    }
                    break;
                    default:
                    break;
                }
                item = submenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists the manager's status decides: EXPANDED expands again, SAVED reloads
        // a file up to a day old, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio550467_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the coming destroy as a configuration change; onPause clears the mark.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys match those read back in onCreate. The dialog's scroll offset is read from the live
        // view only while the dialog is showing.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on each start, so a changed preference applies next time the screen starts.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0 only when neither bound nor binding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent serviceIntent = new Intent(
                    "com.brirenex.lguduoanggrek.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service keeps the download state of the playlist's items.
        if (!cacheBound)
        {
            // cacheBound takes bindService's result, so it is true as soon as the bind starts and
            // false if the service can't be bound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop nulls it after
        // unregistering.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brirenex.lguduoanggrek.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Redraws the controls from whatever service state is known.
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio550467_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync is cancelled before the cache service is unbound, so a late task finds no
        // service.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // Cleared so background readers see no service after unbinding.
            audioCacheService = null;
        }

        // The service is unbound if bound or binding. The flags are reset so that onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart.
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // -1 means no primary color was found, and the controls keep their background.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // -1 as the accent makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(accentColor);
    }

    // A color of -1 takes the controls color from the toolbar theme.

    private void applyThemeColors(int controlColor)
    {
        // -1 reads the primary color from the toolbar theme's text color; any other value is used
        // as it is. A missing theme leaves primaryColor unchanged.
        if (controlColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = controlColor;
        }

        // The accent starts as the primary color and becomes the theme's secondary color when a
        // toolbar theme exists.
        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView;

        // Playback buttons, title and times take the primary color; the shuffle and repeat
        // indicators take the accent, which updateShuffleIcon and updateRepeatIcon also use.
        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);

        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when a service and a list exist and the service's playlist is the same list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an always-visible action with its icon, or removed when
        // shareInMenu is false.
        if (this.shareInMenu)
        {
            MenuItem share;

            share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a refresh requested before the
        // menu existed starts its animation now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Starts the cache sync task once both the cache service and the playlist are there.
     */
    private void syncCache()
    {
        if (audioCacheService != null && playlist != null)
        {
            // Any earlier sync is cancelled and a new task made, since an AsyncTask runs only
            // once.
            if (cacheTask != null)
            {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The activity is set before execute, because doInBackground reads it.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private void stopRefreshAnimation()
    {
        // The pending flag is cleared even without a menu item, so a later menu won't start the
        // animation.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent(
                "com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.action.SAVE",
                null, this, Audio550467_PlaylistManager.class);
        // The playlist is put in the manager's static slot before the service starts, because the
        // manager reads it from there rather than from the intent.
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550467_playlist.json");

        Audio550467_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent;

        // Puts an empty template playlist, with this screen's name, modes and owner, in the
        // manager's slot, then sends the four resource array ids. The manager expands and saves,
        // and the refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        intent = new Intent(
                "com.brirenex.lguduoanggrek.Audio550467.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio550467_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio550467/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio550467_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550467_track_files);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550467_track_titles);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550467_track_descriptions);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550467_track_types);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", "Audio550467_playlist.json");
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void refreshList()
    {
        // Nothing happens before onCreate sets the recycler.
        if (recycler == null)
        {
            return;
        }

        // The adapter is made once with this activity in all three listener roles; later calls
        // only swap its playlist.
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio550467));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Each new list restores the saved scroll row and starts a fresh cache sync.
        restoreListPosition();
        syncCache();

        if (playlist != null && audioService != null)
        {
            boolean playingThisList;

            // A track requested by the launching intent is played first.

            if (autoPlayTrack >= 0)
            {
                playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());

                // A requested track starts only when the service is stopped, or is paused on
                // another list. It is never started over playback of this list.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither an autoplay track nor a pending refresh start, nothing is played.
                if (!refreshPending)
                {
                    return;
                }

                playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if the grant is now present and a request is
        // pending, it goes on to the storage step; otherwise the request is dropped.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingSoundType != -1 && pendingItemIndex != -1)
                {
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            }
            else
            {
                this.pendingSoundType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout that onCreate used.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
