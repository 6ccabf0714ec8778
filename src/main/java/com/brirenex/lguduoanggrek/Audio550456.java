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
 * Implements the button click listener plus both PlaylistAdapter callbacks, so the adapter reports
 * row taps and context-menu requests back here by position, and onClick tells the control buttons
 * apart by their view id.
 */
public class Audio550456 extends AndromoActivity
    implements 
        View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate, before onStart uses it to register the three local receivers; onStop
     * unregisters them through the same manager, so registration and unregistration go through one
     * instance.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the current activity and the theme name "material".
     */
    private static AndromoActivity.ThemeChecker parentChecker
	= new AndromoActivity.ThemeChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    } // end getHandleCustomWindowColor

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    } // end setContentView

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550456_activity_title);
    } // end getActivityTitleForAnalytics

    @Override
    protected String getActivityTypeForAnalytics() {
        // The fixed type name reported to analytics; getEventName lowercases the same word to
        // build its event name.
        return "Audio";
    } // end getActivityTypeForAnalytics
    
    @Override
    protected boolean isToolbarEnabled() {
	return true;
    } // end isToolbarEnabled

    @Override
    protected boolean isParentReachable() {
	// Up navigation to a parent is allowed only when the shared checker accepts this activity for
	// the "material" theme.
	return parentChecker.check(this, "material" /* name of theme*/);
    } // end isParentReachable

    @Override
    public String[] getParentClassNamesArray() {
	// The parent candidates come from the string array resource activity_000_classes, so changing
	// them means editing that resource rather than this class.
	return getResources().
		getStringArray(R.array.activity_000_classes);
    } // end getParentClassNamesArray

    @Override
    protected boolean isDetailActivity() {
        return false;
    } // end isDetailActivity

    @Override
    public void onCreate(Bundle bundle) {
        // The base onCreate runs first; every findViewById call below depends on the content view
        // being in place by the time it returns.
        super.onCreate(bundle);
        // Must be set here, before onStart registers receivers with it; onStop also relies on it
        // to unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio550456_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music_controls layout, which holds the play, pause,
            // prev, next, shuffle, repeat, seek bar and time views looked up further down and in
            // later methods.
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it
            // instead of taking one from the stub.
            stub.setInflatedId(-1);
            // inflate() hands back the new root view; if nothing comes back the stub is hidden so
            // an empty placeholder takes no space in the layout.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every playback state change; the same lookup is repeated there
        // whenever a field is still null.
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
        // The other four controls are kept only as locals, since after the listener is attached
        // their clicks arrive in onClick, which dispatches on the view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout has to contain R.id.recycler: unlike the buttons it is used here without a
        // null check, and several later methods call recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter content changes do not change its own
        // size, so the frequent notifyDataSetChanged calls elsewhere only rebind rows.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor starts at -1 and is filled once per instance from AppHelper.getThemeId; it
        // is later handed to AppHelper.getAppName when a share text falls back to the app name.
        if (defaultColor == -1) {
            defaultColor = AppHelper.getThemeId(this);
        }

        // True when the saved state shows a track info dialog was open or a fetch for pendingItem
        // was still running; it only steers the maximum age passed to loadPlaylist below.
        boolean gettingTrackInfo;
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastHtml = bundle.getString(STATE_LAST_HTML);
            // onSaveInstanceState writes this key only while a fetch is pending, so null here
            // means there is no fetch to resume; a restored item also marks track info as being
            // fetched.
            pendingItem = (AudioItem) bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATE_STATUS_TEXT);
            // setTrackTitle stores the same value back into statusText and shows it, so the title
            // survives a rotation before the service reconnects and sends fresh broadcasts.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressRunning records a refresh spinner that was requested before the options menu
            // existed; onCreateOptionsMenu replays it once the refresh item can be found.
            progressRunning = bundle.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request. The value is consumed by whichever of
            // refreshPlaylistView or onServiceConnected first finds both a playlist and the
            // service, and is then set back to -1 so it runs once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation; refreshPlaylistView and onServiceConnected play track 0 only
        // while it is true.
        pendingRefresh = false;

        // When the manager is already loading, for example after a recreation in the middle of a
        // load, no second request is sent and the result is left to arrive through
        // PlaylistManagerReceiver.
        if (!Audio550456_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio550456_track_types,
                    R.array.Audio550456_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the maximum age of the
                // saved playlist file; while track info is shown or being fetched 0 is passed
                // instead. The receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays, under the same name that expandPlaylist uses, and shown at once without
                // going through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio550456/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio550456_track_files,
                        R.array.Audio550456_track_titles,
                        R.array.Audio550456_track_descriptions,
                        R.array.Audio550456_track_types);
                // The modes are set on the builder returned by addTracks, which is the one that
                // builds; getShuffleMode and getRepeatMode prefer the values saved in shared
                // preferences over any default.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after a recreation the
            // values restored from the bundle above are kept unchanged.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio550456_track_types,
                        R.array.Audio550456_track_files);
            }
            // If the manager is in the middle of an expansion the refresh spinner is requested;
            // before the menu exists this only sets progressRunning for onCreateOptionsMenu.
            if (Audio550456_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the rotation the activity was created in, when a default display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the control tint from the toolbar theme;
        // onToolbarSwatchReady may call it again later with a real colour.
        applyThemeColors(-1);
    } // end onCreate
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // The result code is not consulted because canWriteSettings rechecks the real permission.
        // If access is now granted and both pending values were stored by
        // requestWriteSettingsPermission, the flow continues to the storage permission step for
        // the same track and sound kind; if access is still missing the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
    		if (canWriteSettings()) {
    			if (pendingRingtoneKind != -1 && pendingTrackIndex != -1) {
    				checkPermissionAndSetSound(pendingRingtoneKind,
    						pendingTrackIndex);
    			}
    		}
    		else {
    			pendingRingtoneKind = -1;
    			pendingTrackIndex = -1;
    		}
        }
        // super still receives every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // end onBackPressed
    
    @Override
    protected void onUserLeaveHint () {
    } // end onUserLeaveHint

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Re-read on every start, so a preference changed elsewhere takes effect when the user
        // returns here.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending prevents a second bind while one is in flight. onStop clears it and unbinds.
        if (!serviceBound && !bindPending) {
            // bindPending is raised before bindService so a later onStart does not issue a second
            // bind before onServiceConnected sets serviceBound. The START action and PLAYER_TYPE 0
            // extra travel with the bind intent, and BIND_AUTO_CREATE creates the service if it is
            // not running.
            bindPending = true;
            Intent intent = new Intent("com.brirenex.lguduoanggrek.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); // creates service if necessary
        }
        // The cache service keeps the download state of the playlist's items.
        if (!cacheServiceBound) {
            // The field takes bindService's return value; when binding fails it stays false,
            // onStop skips the unbind, and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, so registrations never pile up across
        // start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter
                = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirenex.lguduoanggrek.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            } // end if audioServiceReceiver created successfully
        } // end if audioServiceReceiver needed
        
        // Listens for the two result actions of SetRingtoneService, the success and the error
        // broadcast.
        if (setRingtoneReceiver == null) {
            IntentFilter filter
                = new IntentFilter("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    setRingtoneReceiver, filter);
            } // end if setRingtoneReceiver created successfully
        } // end if setRingtoneReceiver needed
        
        // Covers the five manager actions that PlaylistManagerReceiver tells apart: loaded, not
        // loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver, filter);
            } // end if playlistManagerReceiver created successfully
        } // end if playlistManagerReceiver needed

        // On the first start audioService is still null here, so this shows the idle state and
        // onServiceConnected calls updateSeekBar again once the service arrives; after a restart
        // the earlier service reference is still set and the bar reflects it at once.
        updateSeekBar();
    } // end onStart
    
    /**
     * Update the seek bar to reflect the current media player state. Also
     * updates the time displays.
     */
    private void updateSeekBar() {
    	// The view is looked up on every call because onStop nulls the field. With a service
    	// holding this playlist the bar is enabled and filled from the service; otherwise
    	// everything is reset to zero and the title shows the no-track text.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    int position;
                    
                    // The title is refreshed from the service only in these three cases; a title
                    // already set by a broadcast is left as it is.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(
                                    getString(R.string.no_track))) {
                        // Update track title in case the state change
                        // broadcast has not been received yet
                        String nowPlayingTitle
                            = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingTitle);
                    }
                    
                    position = audioService.getCurrentPosition();
                    String currentTimeString = null;
                    String totalTimeString = null;
                    // The service reports -1 when it has no position; the bar and label then show
                    // zero rather than a negative value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    } else {    // no position so show time zero
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTime(currentTimeString);
                    
                    // A -1 duration shows as 0:00, the same fallback as the position label above.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    } else {    // no duration so show time zero
                        totalTimeString = "0:00";
                    }
                    setTotalTime(totalTimeString);
                    
                    // Starts the once-a-second progressUpdater chain; the runnable reposts itself
                    // only while the service reports playing, so the chain ends on its own when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                                progressUpdater, UPDATE_FREQUENCY_MS);
                    } // end if the audio is playing
                } else {
                    seekBar.setProgress(0);
                }
                
                // The listener is replaced on each call. Only user drags act: they seek the
                // service when it holds this playlist and update the time label whenever the
                // service reference exists, while programmatic setProgress calls from the updater
                // and receivers pass fromUser false and change nothing here.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar,
                                int progress,
                                boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String newCurrentTime
                                    = TimeFormatter.format(progress);
                                setCurrentTime(newCurrentTime);
                            } // end if this wasn't a programmatic change and the audio service is available
                        } // end onProgressChanged

                        @Override
                        public void onStartTrackingTouch(SeekBar sb) {
                            // Ignore
                        } // end onStartTrackingTouch

                        @Override
                        public void onStopTrackingTouch(SeekBar sb) {
                            // Ignore
                        } // end onStopTrackingTouch
                    } // end OnSeekBarChangeListener
                ); // end method call to setOnSeekBarChangeListener

                // The service's isPlaying value is narrowed further inside updatePlayPauseButtons
                // to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else { // audio service not bound or another playlist playing
                // Reached when the service is not connected or holds another playlist; the adapter
                // is told to rebind so the rows are redrawn against this idle state.
                seekBar.setEnabled(false);
                
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                
                setCurrentTime("0:00");
                setTotalTime("0:00");
                
                setTrackTitle(getString(R.string.no_track));
                
                resetBlinking();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // end if seek bar is valid

    } // end updateSeekBar

    /**
     * Save the current playlist to a file for later reloading.
     */
    private void savePlaylist() {
        // The SAVE request carries only the file name; the playlist itself goes through the
        // manager's static setCurrentPlaylist, which is called before startService so the request
        // finds it waiting.
        Intent intent = new Intent(
            "com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.action.SAVE", null,
            this, Audio550456_PlaylistManager.class);

        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        // Hand the playlist itself to the manager in memory
        Audio550456_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    } // end savePlaylist
    
    /**
     * Refresh the playlist view and start any pending auto-play.
     */
    private void refreshPlaylistView() {
        // Nothing happens before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        
        // The first call creates the adapter with this activity in its first three arguments and
        // the row layout last; later calls only hand the current playlist to the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio550456));
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)
                recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // The saved scroll position is applied after the playlist is set, and a cache sync is
        // started for the new contents.
        restoreListPosition();
        syncCache();

        // Auto-play needs both a playlist and the service; if either is missing the requests stay
        // for onServiceConnected. A request plays only when the service is stopped or is paused on
        // another playlist: for example autoPlayTrack 3 with the service paused on this same
        // playlist plays nothing, yet autoPlayTrack is still reset to -1 so the paused track is
        // not replaced later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                if (audioService.isStopped() || (
                        audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (pendingRefresh) {
                boolean isSamePlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                if (audioService.isStopped() || (
                        audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                
            } else {    // not pending refresh or auto-play
                // With neither request pending the method returns before clearing pendingRefresh,
                // which is already false on this path.
                return;
            } // end if need to auto-play
            
            // Reached after either request; the auto-play index was already reset above.
            pendingRefresh = false;
        } // end if there is a playlist
    } // end refreshPlaylistView

    @Override
    public void onStop() {
        // Everything set up in onStart is taken down here, so the next onStart begins from a clean
        // state. An expandable playlist is saved first unless the manager is already saving it.
        super.onStop();
        
        if (playlistExpandable && !Audio550456_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled before the cache service it reads from is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // audioCacheService is nulled together with the unbind because onServiceDisconnected is
        // not called when the activity unbinds on its own.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        
        // bindPending is reset only here, together with the binding it requested.
        if (serviceBound || bindPending) {
            // Unbinding while a bind is only pending also withdraws that request, which is why
            // bindPending alone is enough to unbind; audioService itself keeps its reference until
            // onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // The cached views are dropped so setTrackTitle and updateSeekBar look them up again after
        // a restart.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the spinner if it is showing and clears progressRunning in any case.
        hideRefreshItem();
    } // end onStop
    
    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and its references are dropped together with the
        // service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    } // end onDestroy
    
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service both plays and holds this playlist; exactly
        // one of play and pause is visible whenever both buttons exist.
        boolean trulyPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (trulyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (trulyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // end updatePlayPauseButtons

    @Override
    protected void onRestart() {
        // Only expandable playlists refresh here. The manager's stored status decides: EXPANDED
        // starts a fresh expansion, SAVED reloads the file with a one-day maximum age, and any
        // other status leaves the current playlist alone.
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                                Audio550456_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        } // end if playlistExpandable
    } // end onRestart

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised when the framework retains state for a configuration change and
        // lowered in the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // end onRetainCustomNonConfigurationInstance

    @Override
    public void onPause() {
        super.onPause();
        
        // Save the list scroll position and the playlist state
        saveListPosition();
        
        retainingConfig = false;
    } // end onPause
    
    @Override
    public void onResume() {
        super.onResume();
    } // end onResume

    @Override
    public void onClick(View view) {
        // Views with an id not listed here fall through unhandled; each playback button acts only
        // while the service reference exists.
        if (view != null) {
            int itemId = view.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and a start position of 0, and the intent
                    // names the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    
                    // Set the current track
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX",
                        currentTrack);
                    intent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // they only move this playlist's own current index and redraw the rows, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                        audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {    // no playlist
                    Toast.makeText(Audio550456.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }        
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(
                        Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {    // no playlist
                    Toast.makeText(Audio550456.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }        
            } else if (itemId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, reading the current one from preferences
                // first, and shows a toast for the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Sequential mode, so switch to shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    
                } else { // shuffle mode, so switch to sequential mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    // Repeat is off so switch to repeat mode one
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                
                case ONE_TRACK:
                    // Repeat is one so switch to repeat mode all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                    
                case ALL_TRACKS:
                    // Repeat is all so switch to repeat mode off
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                    
                default:
                    // No other repeat modes defined
                }
            }
        } // end if view is valid
    } // end onClick

    /** Returns the analytics event name for this activity type. */
    private static String getEventName()
    {
        // Yields "audio_event" from the fixed type word.
        String stringWithDefinedReturnType = "Audio".toLowerCase();
        String eventName = stringWithDefinedReturnType + "_event";
        return eventName;
    } // end getEventName

    /**
     * Maps RingtoneManager type constants, not the GROUP_ID values, to display names. Any other
     * value throws: for example GROUP_ID_ALARM is 3 while RingtoneManager.TYPE_ALARM is 4, so
     * passing the group id would raise IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            ringtoneName = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            ringtoneName = getString(R.string.ringtone);
            break;

        default:
            throw new IllegalArgumentException(
                "Invalid type: " + String.valueOf(ringtoneType));
        }

        return ringtoneName;

    } // end getRingtoneTypeName

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only, removed or unmounted
        // storage all count as not mounted.
        boolean isMounted = "mounted".equals(
            Environment.getExternalStorageState());
        return isMounted;
    } // end isExternalStorageMounted

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // When no TelephonyManager is available the device is treated as having a phone; only a
        // reported PHONE_TYPE_NONE counts as no phone service.
        boolean hasPhone = telephonyManager == null
            || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    } // end hasPhoneService

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an always-visible action with its own icon when showShareIcon is set,
        // and removed from the menu otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareIcon) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            } // end If share item exists
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; its reference is kept so the
        // spinner can be shown and hidden later, and a spinner requested before the menu existed
        // is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshItem();
            }
        } else {
            // With refreshItem null, later showRefreshItem calls only record progressRunning.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // end onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the checked entry in each mode submenu from the current modes; repeat modes other
        // than ONE_TRACK and ALL_TRACKS check the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode
                    == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch(repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                    
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                    
                default:
                    id = R.id.repeat_mode_off;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
                
        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;    // default if unhandled here
        int itemId = item.getItemId();
        // This entry only shows a toast.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(Audio550456.this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the expansion replaces the playlist, so
            // refreshPlaylistView can restore it afterwards.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat entries count as handled only with a playlist; without one nothing changes
            // and the item goes on to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            
        } else if (itemId == R.id.share) {
            String text = "";
            // When the service has a prepared track, the text is the listening-to string for its
            // now-playing title, followed by a space and the item's uri if it has a shareable one;
            // for example a title T and shareable uri U give the listening-to text for T, then a
            // space and U.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
                
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service the playlist's current item supplies the text
                // instead.
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            
            // Fall back to the app name if there is nothing to share
            if (text.length() == 0) {
                String app_name = AppHelper.getAppName(Audio550456.this, defaultColor);
                text = getString(R.string.listening_to, app_name);
            }
            
            // Handed to the system as a plain-text ACTION_SEND.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle entries leave handled false, so after the mode is set the item is passed
            // on to super as well.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            
        } else if (itemId == R.id.stop) {
            // Stop the audio service with an Intent
            if (audioService != null) {
                startService(new Intent(
                    audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
            handled = true;
        }
        
        // Unhandled items, and those left false above, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    } // end onRestoreInstanceState

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Mirrors the keys onCreate reads back; pendingItem is written only while a fetch is
        // pending.
        super.onSaveInstanceState(outBundle);
        if (pendingItem != null) {
            outBundle.putParcelable(
                            STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outBundle.putString(STATE_LAST_HTML, lastHtml);
        outBundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView
                = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt(STATE_TRACK_INFO_SCROLL_Y,
                                trackInfoScrollY);
            }
        }
        outBundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outBundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outBundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outBundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outBundle.putString(
            STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outBundle.putString(
                STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outBundle.putBoolean(
                STATE_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outBundle.putBoolean(
                STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outBundle.putBoolean(
                STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outBundle.putString(STATE_STATUS_TEXT, statusText);
    } // end onSaveInstanceState

    /**
     * A value of -1 means no colour was given. Play, pause, prev, next and the three text views
     * get activeTint; shuffle and repeat get inactiveTint, which updateShuffleIcon and
     * updateRepeatIcon later override per mode.
     */
    private void applyThemeColors(int toolbarPrimaryColor) {
        if (toolbarPrimaryColor == -1) {
            // Derive the tint from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(
                    Audio550456.this,
                    R.attr.toolbar_theme);
            // With no toolbar_theme attribute (resource id 0) activeTint keeps its previous value.
            if (toolbarTheme != 0) {
                toolbarPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        Audio550456.this, toolbarTheme));
                activeTint = toolbarPrimaryColor;
            }
            
        } else {
            activeTint = toolbarPrimaryColor;
        }
        
        // inactiveTint equals activeTint unless the toolbar theme supplies a secondary colour
        // derived from it.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(
                Audio550456.this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(
                    Audio550456.this,
                    toolbarTheme), activeTint);
        }
        
        ImageView imageView = (ImageView)
                findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(
                    activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)
                findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(
                    activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView)
                findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        
        textView = (TextView)
                findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        
        imageView = (ImageView)
                findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(
                activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)
                findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(
                activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(
                inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(
                inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView)
                findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    } // end applyThemeColors

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the track info view is shown only when its text is non-empty; otherwise
        // its heading, rule and text are all hidden. After setTrackInfo the album, artist and year
        // strings are empty, so those three sections stay hidden.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView
                    = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View view
                    = trackInfoView.findViewById(R.id.artist_heading);
                View rule 
                    = trackInfoView.findViewById(R.id.artist_line);
                textView 
                    = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view
                    = trackInfoView.findViewById(R.id.album_heading);
                rule 
                    = trackInfoView.findViewById(R.id.album_line);
                textView 
                    = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view
                    = trackInfoView.findViewById(R.id.year_heading);
                rule 
                    = trackInfoView.findViewById(R.id.year_line);
                textView 
                    = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view
                    = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule 
                    = trackInfoView.findViewById(R.id.shoutcast_line);
                textView 
                    = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view
                    = trackInfoView.findViewById(R.id.description_heading);
                rule 
                    = trackInfoView.findViewById(R.id.description_line);
                textView 
                    = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // Restore the previous scroll position
                        final ScrollView scrollView
                            = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than applied at once, so the scroll happens after the
                            // text just set has been laid out.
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
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // The progress branch is skipped once the info view has been filled.
                return;
            }   // end if showing track info
        }   // end if showing track info dialog
        
        else if (id == DIALOG_PROGRESS) {
            // Copies pendingItem, which the track-info context menu entry or a restored bundle set
            // before this dialog was shown.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are handled apart: a uri different from lastHtml starts an
                // AudioLoader download, while the same uri shows the info dialog at once with
                // AudioResult.empty(), which setTrackInfo treats as having no metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        AudioLoader task = new AudioLoader(new Audio550456_TrackDownloadListener(this, item));
                        pendingTask = task;
                        task.execute(
                            new String[]{
                                item.uri});
                        return;
                    }
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }

                // For other items the result goes to an Audio550456_TrackInfoCallback built for
                // this activity and item.
                pendingItem = item;
                TrackInfoListener localCallback = new Audio550456_TrackInfoCallback(this, item);

                // Assets are opened from the APK with AssetManager.openFd, which works only for
                // assets stored uncompressed; an IOException clears the pending fetch and posts
                // Audio550456_ShowTrackRunnable for the item.
                if (item.isAsset()) {
                    AssetMetadataTask task =
                        new AssetMetadataTask(localCallback);
                    pendingTask = task;
                    try {
	                    String uri = item.uri;
	                    // Asset paths are relative to the playlist folder. For example, folder
	                    // "music" with uri "a.mp3" gives "music/a.mp3". With an empty or null
	                    // folder the uri is used alone, as it is when there is no playlist yet.
	                    String folder = playlist != null ? playlist.folder : null;
	                    String path = folder != null && !"".equals(folder)
	                            ? folder + "/" + uri : uri;
                        task.execute(
                            new AssetFileDescriptor[]{
                                getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
	                    e.printStackTrace();
	                    pendingTask = null;
	                    pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio550456_ShowTrackRunnable(this, item));
                        }
                        return;
                    } // end try/catch
                }

                // use stream metadata task
                StreamMetadataTask task =
                    new StreamMetadataTask(localCallback);
                // Other items have their metadata read from the uri by StreamMetadataTask; keeping
                // it in pendingTask lets the progress dialog's cancel listener and onDestroy stop
                // it.
                pendingTask = task;
                
                task.execute(
                    new String[]{
                        item.uri});
                return;
            }   // end if pendingItem exists
            
            // With no pending item there is nothing to fetch, and
            // Audio550456_TrackInfoErrorRunnable is posted instead.
            if (handler != null) {
                handler.post(new Audio550456_TrackInfoErrorRunnable(this));
            }
        }   // end else if showing progress dialog
        
    } // end onPrepareDialog

    private boolean hasNewHtml(String html) {
        // Null never counts as new. For example with lastHtml "a", the uri "b" is new and "a" is
        // not.
        boolean newHtml = html != null && !html.equals(lastHtml);
        return newHtml;
    } // end hasNewHtml

    /**
     * Hand a newly loaded playlist to the audio service, keeping the
     * service's current track selected where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the audio service while keeping the
        // service's current track selected. If the service holds a different playlist (not isEqual
        // to this activity's playlist and not isSame as the new one), the method returns early and
        // the service keeps what it is playing. Otherwise the service gets the new playlist, with
        // startPosition reset to 0 and the service's playback state copied onto it. When the service
        // has no playlist yet, the new one is set directly with no index work.
        if (audioService != null && newPlaylist != null) {
            // The service's own playlist is compared against both this activity's current playlist
            // and the incoming one.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.sync();
                if (!currentPlaylist.isEqual(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is playing. Otherwise the item is searched in the new playlist, first with
                    // indexOf and then by uri: if the service plays uri U and the new list holds U
                    // at index 5, index 5 is selected. The new playlist keeps its own index unless
                    // isValidIndex accepts the result, so -1 changes nothing.
                    if (currentIndex == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including the
                // isEqual case that skips the index work.
                newPlaylist.playerState = audioService.getState();
            }   // end if current playlist is valid
            // Also reached when the service had no playlist; startPosition is reset to 0 with
            // every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }   // end if audioService and playlist are valid
    } // end syncServicePlaylist

    /**
     * Receives the manager's results for this activity's playlist file. LOADED and EXPANDED both
     * install the manager's static current playlist after copying the user's saved modes onto it;
     * only LOADED saves it again, since expansion is requested with SAVE_AFTER_EXPANDING set.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true only when the service exists and
                // either holds no playlist or holds the same playlist as the one about to be
                // replaced.
                boolean playingThisPlaylist = !(audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio550456_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved shuffle and repeat modes win over whatever the loaded playlist
                    // carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    // Set again after syncServicePlaylist so a service that was on the old copy of
                    // this playlist ends up holding the new instance.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar and the blinking time are brought up to date, blinking only for
                    // a service paused on this playlist.
                    updateSeekBar();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                } // end if playlist loaded successfully
                return;
            }
            
            // When no saved playlist was loaded, a fresh one is built from the resources through
            // expandPlaylist.
            if ("com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            
            if ("com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThisPlaylist = !(audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio550456_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                } // end if playlist expanded successfully
                
                // The spinner started by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideRefreshItem();
                return;
            } // end if broadcast of playlist expanded was received
            
            if (!"com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws on a name
                // that is not a PlaylistStatus; only ERROR_EXPANDING leads to a reaction, hiding
                // the spinner.
                String errorString = intent.getStringExtra(
                                "com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status
                        = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                        
                    default:
                    }
                }
            } // end if broadcast of playlist error status was received
            
        } // end onReceive for PlaylistManagerReceiver

    } // end class PlaylistManagerReceiver

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET".equals(
                action)) {
                "com.brirenex.lguduoanggrek.SetRingtoneService.ERROR".equals(action);
            }
        } // end onReceive for SetRingtoneReceiver

    } // end class SetRingtoneReceiver

    /**
     * Follows AudioService broadcasts; every broadcast is dropped unless the service currently
     * holds this activity's playlist, so playback of a different playlist leaves these controls as
     * they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // The message is not directed to this playlist; ignore
                return;
            }
            
            if ("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(action)) {
                String stateString
                    = intent.getStringExtra(
                        "com.brirenex.lguduoanggrek.extra.STATE");
                intent.getIntExtra(
                    "com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, a NullPointerException when
                // the extra is absent.
                AudioService.PlaybackState state
                    = AudioService.PlaybackState.valueOf(
                        stateString);
                
                switch (state) {
                // Preparing already shows the pause button and zeroes the position before real
                // progress arrives.
                case Preparing:
                    if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayPauseButtons(true); // playing
                    resetBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;
                    
                // Stopped resets the bar and clears the title to "" unless it already shows the
                // no-track text.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false); // not playing
                    resetBlinking();

                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                    
                // Playing goes through updateSeekBar, which also starts the progress updater.
                case Playing:
                    updateSeekBar(); // includes showing seek bar
                    updatePlayPauseButtons(true); // playing
                    resetBlinking();
                    break;
                    
                // Paused makes the current time blink until another state resets it.
                case Paused:
                    updatePlayPauseButtons(false); // not playing
                    startBlinking();
                    break;
                    
                default:
                }
                
                // The rows are rebound after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            if ("com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position
                        = intent.getIntExtra(
                            "com.brirenex.lguduoanggrek.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(
                                    position);
                    setCurrentTime(currentTime);
                }
                return;
            }
            
            if ("com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent.getStringExtra(
                    "com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string; while the service is stopped
                // and some other title is showing, the title is cleared instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState()
                            == AudioService
                                .PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(
                                getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
                return;
            }
            
            if (!"com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "com.brirenex.lguduoanggrek.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                    "com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
            
        } // end onReceive
        
    } // end class AudioServiceReceiver
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        } // end onReceive
        
    } // end class AudioCacheServiceReceiver
    
    @Override
    public void onItemClick(int position) {
    	// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    	if(position < 0) {
     		return;
    	}
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play the audio item at the specified position. Also updates the
     * current track property in the playlist. If the audio service is not
     * bound, this method binds it.
     * @param position
     */
    private void playTrackAt(int position) {
        // The playlist's index is set before anything else, even when playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter
            = (PlaylistAdapter)
            recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so a position the adapter cannot
        // resolve starts nothing.
        AudioItem item = adapter != null
            ? (AudioItem) adapter.getItem(position) : null;
        // Playback starts only when the adapter returns an item for the position and the service
        // reference exists. Auto-resume is turned off and startPosition reset for a user-picked
        // track.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX",
                position);
            startService(intent);
            
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // If the service is referenced but not bound, the play intent is reused for binding
            // and the method returns early; onServiceConnected runs updateSeekBar once the binding
            // completes.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); // creates service if necessary
                return;
            } // end if service not already bound
            updateSeekBar();
        } // end if item selected and audio player ready
    } // end playTrackAt

    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu, final int contextMenuItemIndex) {
        // The menu item id carries the track index and the group id carries the action, which
        // onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(contextMenuItemIndex)) {
	    	AudioItem item = playlist.getItem(contextMenuItemIndex);
	    	if (item != null) {
	            menu.setHeaderTitle(item.title);

	            // Add audio item specific context menu items
	            menu.add(GROUP_ID_TRACK_INFO, contextMenuItemIndex,
                            Menu.NONE, R.string.audio_context_menu_track_info);
	    	} else {	// audio item not available
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	
            // Add general context menu items
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone entry also needs a phone service, matching setAsRingtone, which
                // refuses ringtones without one.
                menu.add(GROUP_ID_RINGTONE, contextMenuItemIndex,
                    Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_NOTIFICATION, contextMenuItemIndex,
                    Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_ALARM, contextMenuItemIndex,
                    Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, contextMenuItemIndex,
                    Menu.NONE, R.string.audio_context_menu_share);
            }
        } // end if context menu item exists
    } // end onCreateItemContextMenu
    
    /**
     * The menu item id carries the track index and the group id carries the action, as set up in
     * onCreateItemContextMenu. Items with id -1 and unknown groups go to super. Every handled group
     * returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // pendingItem must be set before showDialog, because onPrepareDialog for
            // DIALOG_PROGRESS reads it to start the fetch.
            case GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem =
                        playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    } // end if context menu item exists
                } // end if there is a playlist
                break;
                
            case GROUP_ID_RINGTONE:
                // With write-settings access the storage permission step follows directly;
                // otherwise the request is stored and the user is sent to the system settings
                // screen, resuming in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(
                                GROUP_ID_RINGTONE, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(
                            GROUP_ID_RINGTONE, itemId);
                }
                break;
                
            case GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(
                                GROUP_ID_NOTIFICATION, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(
                    		GROUP_ID_NOTIFICATION, itemId);
                }
                break;
                
            case GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(
                                GROUP_ID_ALARM, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(
                            GROUP_ID_ALARM, itemId);
                }
                break;
                
            case GROUP_ID_SHARE:
                if (shareEnabled) {
                    // The share text comes from buildNowPlayingText, which wraps even an empty
                    // item text in the listening-to string.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem =
                            playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                String app_name = AppHelper.getAppName(Audio550456.this, defaultColor);
                                text = getString(R.string.listening_to, app_name);
                            }
                            
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } // end if context menu item exists
                        
                        else {
                            // Display an error message to the user
                            Toast.makeText(Audio550456.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                        
                    } else {
                        // Display an error message to the user
                        Toast.makeText(Audio550456.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                } // end if share item enabled
                break;

            case GROUP_ID_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem =
                        playlist.getItem(itemId);
                    if (selectedItem != null
                            && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // Play the selected item as soon as its
                        // download has finished.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play request carries what the service receives after the download:
                        // track index, player type 0, playlist id, the manager's prefs name, the
                        // title when non-empty, and a PendingIntent for loading the saved playlist
                        // file.
                        Intent playIntent = new Intent(
                            "com.brirenex.lguduoanggrek.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX",
                            itemId);
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE",
                            0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio550456_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirenex.lguduoanggrek.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio550456_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                        // The two PendingIntents use separate ids from IdGenerator; PendingIntents
                        // with the same request code and matching intents would be treated as one
                        // by the system.
                        playIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlayIntent
                            = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                            // PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, 
                                        false, true, pendingPlayIntent);
                            } // end if service bound
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.brirenex.lguduoanggrek.extra.FROM_URI",
                                    selectedItem.uri);
                                downloadIntent.putExtra(
                                    "com.brirenex.lguduoanggrek.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra(
                                    "com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else { // could not get pending intent
                            Toast.makeText(Audio550456.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        } // end if valid pending play intent prepared
                    } // end if item can be downloaded
                } // end if there is a playlist
                break;

            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem =
                        playlist.getItem(itemId);
                    if (selectedItem != null
                            && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // A plain download, sent with AUTOPLAY false when it goes by intent.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                "com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra(
                                "com.brirenex.lguduoanggrek.extra.FROM_URI",
                                selectedItem.uri);
                            downloadIntent.putExtra(
                                "com.brirenex.lguduoanggrek.extra.AUTOPLAY",
                                false);	// do not auto-play after download

                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadFile(
                                selectedItem.uri);
                        }
                    } // end if item can be downloaded
                } // end if there is a playlist
                break;

            case GROUP_ID_STOP_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem
                        = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                } // end if there is a playlist
                break;

            // Play and resume share one path, which starts the chosen index through playTrackAt.
            case GROUP_ID_PLAY:
            case GROUP_ID_RESUME:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_ID_PAUSE:
                // Pause and stop act only on the track the service is playing from this playlist;
                // a selection on another row does nothing but still counts as handled.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
                break;

            case GROUP_ID_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;

            case GROUP_ID_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    // For the service's current track the service seeks to 0 as well as clearing
                    // the stored value; for other tracks only the cache's stored value is cleared,
                    // which needs the bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(
                                playlist.getUri(itemId), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(
                            playlist.getUri(itemId), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_ID_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem =
                        playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Deletion goes through the bound service when available and through a
                        // DELETE intent otherwise.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                "com.brirenex.lguduoanggrek.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.brirenex.lguduoanggrek.extra.FROM_URI",
                                selectedItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(selectedItem.uri);
                        }
                    }
                } // end if there is a playlist
                break;

            default:
                return super.onContextItemSelected(item);
            }
            // Every group handled above ends here as consumed.
            return true;
        }
        
        return super.onContextItemSelected(item);
    } // end onContextItemSelected

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so earlier versions count as allowed.
        boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
        return result;
    } // end canWriteSettings

    private void requestWriteSettingsPermission(
            int ringtoneKind, int contextMenuItemIndex) {
        // The sound kind and track are stored before the dialog so onActivityResult can resume the
        // same request after the settings screen returns.
        pendingRingtoneKind = ringtoneKind;
    	pendingTrackIndex = contextMenuItemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener
            = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri opens the write-settings page for this app's own package.
                    intent.setData(Uri.parse("package:com.brirenex.lguduoanggrek"));
                    // REQUEST_WRITE_SETTINGS (50) marks the result for onActivityResult.
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                    
                case DialogInterface.BUTTON_NEGATIVE:
                // Cancel and any other button drop the pending request.
                default:
                    pendingRingtoneKind = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneKind = -1;
                pendingTrackIndex = -1;
            }
        };
                
        showConfirmDialog(message, listener, cancelListener);
    } // end requestWriteSettingsPermission

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // with back reaches the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    } // end showConfirmDialog

    private void checkPermissionAndSetSound(
        int ringtoneKind, int contextMenuItemIndex) {
        // Stored here as well because the rationale dialog and the permission request answer
        // later, and onRequestPermissionsResult reads pendingTrackIndex.
        pendingRingtoneKind = ringtoneKind;
        pendingTrackIndex = contextMenuItemIndex;
        int writePermission
            = ContextCompat.checkSelfPermission(
                    Audio550456.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
        	// When the system advises a rationale, an explanation dialog comes first and the
        	// permission is requested only after OK.
        	if (ActivityCompat.shouldShowRequestPermissionRationale(Audio550456.this,
        			android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		// Show an explanation to the user first and request the
        		// permission once the user has confirmed.
        		String message = getString(R.string.file_save_permission_request);
        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending group id (1, 2 or 3), which
                            // onRequestPermissionsResult maps back to a ringtone type.
                            ActivityCompat.requestPermissions(Audio550456.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneKind);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneKind = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
        			}
        		};
        		
        		DialogInterface.OnCancelListener cancelListener
	                = new DialogInterface.OnCancelListener() {
	        		@Override
	        		public void onCancel(DialogInterface dialog) {
                        pendingRingtoneKind = -1;
                        pendingTrackIndex = -1;
	        		}
	        	};
                
        		showConfirmDialog(message, listener, cancelListener);

        	} else {
        		ActivityCompat.requestPermissions(Audio550456.this,
        				new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
        				ringtoneKind);
        	}
        	
        } else {
            // We have the permission so can proceed directly
            switch (ringtoneKind) {
            // Group ids are turned into RingtoneManager types here, for example GROUP_ID_ALARM (3)
            // into TYPE_ALARM; an unknown kind does nothing.
            case GROUP_ID_RINGTONE:
                setAsRingtone(contextMenuItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case GROUP_ID_NOTIFICATION:
                setAsRingtone(contextMenuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GROUP_ID_ALARM:
                setAsRingtone(contextMenuItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            
            // The pending request is finished once it has been handled directly.
            pendingRingtoneKind = -1;
            pendingTrackIndex = -1;
        }
    } // end checkPermissionAndSetSound

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped;
        // callers that need actual playback also check isPlaying or the state.
        boolean playing = audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
    	return playing;
    } // end isPlayingCurrentPlaylist

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
    	int ringtoneType;
    	// If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        // The request codes are the GROUP_ID values; a grant sets the sound for pendingTrackIndex.
        // An empty grantResults array, as after a cancelled request, sets nothing.
        case GROUP_ID_RINGTONE:
            if (grantResults.length > 0
                            && grantResults[0]
                                        == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(pendingTrackIndex, ringtoneType);
            }
            break;
            
        case GROUP_ID_NOTIFICATION:
            if (grantResults.length > 0
                        && grantResults[0]
                                == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(pendingTrackIndex, ringtoneType);
            }
            break;
            
        case GROUP_ID_ALARM:
            if (grantResults.length > 0
                        && grantResults[0]
                                == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setAsRingtone(pendingTrackIndex, ringtoneType);
            }
            break;
            
        default:
            // Permission check result for some other permission
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }
        
        // The pending values are cleared after every result, including other request codes passed
        // to super.
        pendingRingtoneKind = -1;
        pendingTrackIndex = -1;
    } // end onRequestPermissionsResult
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;   // default
        // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset; closing the dialog by OK or cancel clears
        // showingTrackInfo, which onSaveInstanceState stores.
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater layoutInflater = LayoutInflater.from(
                Audio550456.this);
            trackInfoView = layoutInflater.inflate(
                R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(
                Audio550456.this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogView, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogView) {
                    showingTrackInfo = false;
                }
            })
            .create();

        } // end if track info dialog
        else if (id == DIALOG_PROGRESS) {
            ProgressDialog progressDialog =
                new ProgressDialog(Audio550456.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch, clears the pending item and removes the dialog, so a
            // later request builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogView) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
        } // end if progress dialog
        else {  // pass to superclass
            // Other ids go to the base class.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    } // end onCreateDialog

    void showTrackInfo(final AudioItem item, final AudioResult result) {
        // The pending fetch is cleared at once; the dialog work is posted to handler, which
        // belongs to the thread that created the activity, so the UI steps run there whatever
        // thread calls this.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the fields are filled and showingTrackInfo is raised before
                    // showDialog, since onPrepareDialog fills the view only while showingTrackInfo
                    // is true; the scroll offset restarts at 0 for the new item.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            }); // end post
        } // end if handler valid
    } // end showTrackInfo

    /** Set the fields that the track info dialog displays. */
    private void setTrackInfo(AudioItem item, AudioResult result) {
        String shoutcastStatusString;
        // AudioResult.empty() is compared by reference. Only a real result adds the song title
        // and server statistics.
        if (result != null && result != AudioResult.empty()) {
            // A non-empty song title is added below the item title after a blank line: item
            // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
            String nl = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + nl + nl + result.getSongTitle()
                    : item.title;

            // Any non-zero status counts as online; the remaining lines list current and unique
            // listeners, peak, maximum and bitrate, each from its own format string.
            int serverStatusStringResId = result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            shoutcastStatusString
                = getString(serverStatusStringResId)
                    + nl + getString(
                        R.string.metadata_current_listeners,
                        result.currentListeners,
                        result.uniqueListeners)
                    + nl + getString(
                        R.string.metadata_peak_listeners,
                        result.peakListeners)
                    + nl + getString(
                        R.string.metadata_max_listeners,
                        result.maxListeners)
                    + nl + getString(
                        R.string.metadata_bitrate,
                        result.bitrate);

        } else {
            trackInfoTitle = item.title;
            shoutcastStatusString = "";
        }   // end if displaying actual metadata
        // Album, artist and year are cleared and the description comes from the item, so a
        // previous track's values do not linger in the dialog.
        trackInfoShoutcast = shoutcastStatusString;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // end setTrackInfo

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    } // end updateModeIcons

    private void startBlinking() {
        // Does nothing if the blinker is absent.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    } // end startBlinking

    private void resetBlinking() {
        // Stopping the blinker can leave the label invisible, so visibility is restored here.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } // end resetBlinking

    private void resetSeekBar() {
        // The field can be null after onStop, so it is looked up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    } // end resetSeekBar

    private void setCurrentTime(String time) {
        // The time labels are cached on first use and, unlike trackTitleView and seekBar, are not
        // cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    } // end setCurrentTime

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    } // end setTotalTime

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so saved state and the no-track
        // comparisons see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    } // end setTrackTitle

    /** Returns whether the cached media file with the given name exists. */
    private boolean isCachedFileAvailable(String fileName) {
        // The field is read once into a local because this runs inside
        // CacheSyncTask.doInBackground while onServiceDisconnected may null the field on the main
        // thread. Null or empty names count as not available.
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    } // end isCachedFileAvailable

    /**
     * Replaced when the manager delivers a playlist and by the service's instance in
     * onServiceConnected, so references to an earlier instance held elsewhere can go stale.
     */
    private Playlist playlist;

    /**
     * Cleared in onStop and found again on demand.
     */
    private SeekBar seekBar;	// null if not found
    /**
     * -1 until onCreate fills it.
     */
    int defaultColor = -1;
    private TextView currentTimeView;	// null if not found
    private TextView totalTimeView;	// null if not found

    /**
     * Starting tints, kept until applyThemeColors sets them.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    private int toolbarColor;

    private String statusText;

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private View trackInfoView;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it outlives the binding between
     * onStop and a later onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound is set by onServiceConnected; bindPending covers the gap between bindService
     * and that callback.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Track info values shown by DIALOG_TRACK_INFO; all of them are saved in the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; set before DIALOG_PROGRESS is shown and cleared when
     * the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoLoader pendingTask;
    /**
     * volatile makes a write from one thread visible to reads on another without locking.
     */
    volatile String lastHtml;

    /**
     * Each flag decides whether its context menu entry is offered and whether a selection of that
     * group is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Request code passed to startActivityForResult for the write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private boolean showShareIcon = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means no ringtone request is pending; otherwise it holds a GROUP_ID value.
     */
    private int pendingRingtoneKind = -1;

    /**
     * Track index for the pending ringtone request, -1 when none.
     */
    private int pendingTrackIndex = -1;

    private TextView trackTitleView;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;	// for receiving service broadcasts
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posts run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Overwritten in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set once in onCreate.
     */
    private int lastRotation = -1;
    private Toast toast = null;

    /**
     * One file name shared by load, save, expand and the load PendingIntent, so all of them
     * address the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio550456_playlist.json";
    /**
     * Requests playing track 0 once both playlist and service are there.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    /**
     * Track index requested by the launching intent, -1 when none.
     */
    private int autoPlayTrack = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True when the track resources call for an expandable playlist; it selects the manager-based
     * load path, the save in onStop and the refresh handling in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheDownloadHolder cacheHandle;
    /**
     * At most one sync task runs: syncCache cancels the previous one before starting the next.
     */
    private CacheSyncTask cacheTask;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;

    /**
     * Null until the menu is built, and also when the refresh item was removed.
     */
    private MenuItem refreshItem;

    /**
     * True while a spinner was requested but could not be shown yet.
     */
    private boolean progressRunning;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both must use the same constants.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String STATE_GETTING_TRACK_INFO
        = "GettingTrackInfo";

    /**
     * Key for lastHtml in the saved state.
     */
    private static final String STATE_LAST_HTML = "LastBad7Html";

    private static final String STATE_SHOWING_TRACK_INFO
        = "ShowingTrackInfo";

    private static final String STATE_TRACK_INFO_TITLE
    	= "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM
    	= "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST
    	= "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR
    	= "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST
    	= "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION
    	= "TrackInfoDescription";

    private static final String STATE_TRACK_INFO_SCROLL_Y
                            = "TrackInfoScrollY";

    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY
        = "StartProgressWhenActionReady";

    private static final String STATE_NEED_REFRESH_ACTION
        = "NeedRefreshAction";

    private static final String STATE_PLAYLIST_IS_EXPANDABLE
        = "PlaylistIsExpandable";

    /** Context menu group for showing track info. */
    private static final int GROUP_ID_TRACK_INFO = 6;

    /** Context menu group for setting a ringtone; also its permission request code. */
    private static final int GROUP_ID_RINGTONE = 1;

    /** Context menu group for setting a notification sound; also its permission request code. */
    private static final int GROUP_ID_NOTIFICATION = 2;

    /** Context menu group for setting an alarm sound; also its permission request code. */
    private static final int GROUP_ID_ALARM = 3;

    /** Context menu group for sharing a track. */
    private static final int GROUP_ID_SHARE = 4;

    /** Context menu group for downloading a track and playing it afterwards. */
    private static final int GROUP_ID_PLAY_AND_DOWNLOAD = 11;

    /** Context menu group for downloading a track. */
    private static final int GROUP_ID_DOWNLOAD = 12;

    /** Context menu group for cancelling a download. */
    private static final int GROUP_ID_STOP_DOWNLOAD = 13;

    /** Context menu groups for playing a track. */
    private static final int GROUP_ID_PLAY = 14;
    /**
     * Handled together with GROUP_ID_PLAY in onContextItemSelected.
     */
    private static final int GROUP_ID_RESUME = 15;

    /** Context menu group for pausing the current track. */
    private static final int GROUP_ID_PAUSE = 16;

    /** Context menu group for stopping the current track. */
    private static final int GROUP_ID_STOP = 17;

    /** Context menu group for resetting a track's playback position. */
    private static final int GROUP_ID_RESET_POSITION = 18;

    /** Context menu group for deleting a downloaded track. */
    private static final int GROUP_ID_DELETE = 19;

    /** The update frequency for the seek bar when the media is playing, in milliseconds. */
    private static final int UPDATE_FREQUENCY_MS = 1000;

    /** Blinks the current time while playback is paused. */
    private Blinker timeBlinker = new Blinker(new Runnable() {
            // Each tick flips the label between visible and invisible; timeVisible records which
            // state comes next.
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE
                                        : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

    /**
     * Reads the position once per tick, showing 0:00 for -1. It reposts itself every
     * UPDATE_FREQUENCY_MS (1000) while the service is playing and ends on the first tick that
     * finds it paused or stopped, or finds no service or seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }
                
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String timeString = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(
                                        position);
                    } else {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                            UPDATE_FREQUENCY_MS);
                    }
                }
            }
        }; // end progressUpdater

    /**
     * Binding callbacks for AudioService; audioService is checked for null after it is taken from
     * the binder, so a cleared reference is tolerated.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                        IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // Also ends the pending phase started in onStart or playTrackAt; bindPending itself is
            // reset only in onStop.
            serviceBound = true;
            
            updateSeekBar();
            
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState()
                        == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same playlist is adopted as this
                // activity's instance, so both sides share one object; a different non-empty
                // playlist is left in the service untouched.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // The audio service already has a playlist; switch to
                    // its instance if it is the same playlist.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(
                                newPlaylist);
                        }

                    }   // end if playlists match

                } else {	// no current playlist
                    // A service without a playlist, or with an empty one, takes this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false); // do not auto-advance on load
                    
                } // end if valid current playlist available

                // Any auto-play request that was waiting for the service runs here and is then
                // cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                } // end if need to auto-play
                
            } // end if playlist and service exist
            
            // Shuffle and repeat icons are refreshed once the service is connected.
            updateModeIcons();

        }	// end onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        } // end onServiceDisconnected

    }; // end audioConnection

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                        IBinder service) {
            // Same binder type as AudioService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is chosen and merged before syncCache runs, so the sync reads the
            // resulting state.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio550456_cache.dat");
            syncCache();
        } // end onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheHandle is dropped together with the service.
            audioCacheService = null;
            cacheHandle = null;
        } // end onServiceDisconnected

    }; // end cacheConnection

    /**
     * loadRepeatMode returns a value whenever preferences open, defaulting to OFF, so the playlist
     * and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Prefer the saved setting
        Playlist.RepeatMode repeatMode = 
            loadRepeatMode();
        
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
        
    } // end getRepeatMode

    private Playlist.ShuffleMode getShuffleMode() {
        // Prefer the saved setting
        Playlist.ShuffleMode shuffleMode = 
            loadShuffleMode();
        
        // Same precedence as getRepeatMode, with SEQUENTIAL as the final default.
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
    } // end getShuffleMode

    private void expandPlaylist() {
        // Asks the manager to build the playlist from the resource arrays named by id. The
        // playlist handed over in memory is built without addTracks, carrying name, modes and
        // owner; the result arrives as PLAYLIST_EXPANDED and the manager is told to save it
        // afterwards.
        Intent intent = new Intent(
            "com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio550456_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio550456/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Hand the playlist to the manager in memory
        Audio550456_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio550456_track_files);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio550456_track_titles);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio550456_track_descriptions);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio550456_track_types);
        
        intent.putExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        
        // The spinner is shown now, or deferred until the menu exists.
        showRefreshItem();
    } // end expandPlaylist

    /**
     * Given an audio item, create the "listening to" text used for sharing.
     * @param item the audio item to construct text for
     * @return constructed display text
     */
    private String buildNowPlayingText(AudioItem item) {
    	// Title, then album, artist and year in brackets, then the uri when shareable. For example
    	// title "T", album "A", no artist and year "Y" give "T (A, Y)"; artist "R" alone gives "T
    	// (R)". An item without a title falls back to its uri, a null item yields empty text, and
    	// the result is always wrapped in the listening_to string.
    	String text = "";
    	if (item != null && item.title != null && item.title.length() > 0) {
		    String title = item.title;
		    String album = item.album;
		    String artist = item.artist;
		    String year = item.year;
		    boolean hasAlbum = album != null && album.length() > 0;
		    boolean hasArtist = artist != null && artist.length() > 0;
		    boolean hasYear = year != null && year.length() > 0;
		    if (hasAlbum || hasArtist || hasYear) {
		    	text = title + " (";
			    if (hasAlbum) {
			    	text += album;
			    	if (hasArtist) {
			    		text += ", " + artist;
			    	}
			    	if (hasYear) {
			    		text += ", " + year;
			    	}
			    } else if (hasArtist) {
			    	text += artist;
			    	if (hasYear) {
			    		text += ", " + year;
			    	}
			    } else if (hasYear) {
			    	text += year;
			    }
			    
			    text += ")";
		    } else { // no extra info
		    	text = title;
		    }
		    
		    if (item.hasShareableUri()) {
		    	// Append the URL
		    	if (text.length() > 0) {
		    		text += " ";
		    	}
		    	text += item.uri;
		    }
    	} else if (item != null && item.uri != null && item.uri.length() > 0) {
		    text += item.uri;
    	}
	    
        return getString(R.string.listening_to, text);
    } // end buildNowPlayingText

    private void showRefreshItem() {
    	// Before the menu is built, progressRunning records the request for onCreateOptionsMenu;
    	// once the spinner is shown the flag goes back to false.
    	if (refreshItem != null) {
            MenuItemCompat.expandActionView(
                refreshItem);
            progressRunning = false;
    	}
        else {
        	progressRunning = true;
        }
    } // end showRefreshItem

    private void hideRefreshItem() {
    	if (refreshItem != null) {
            // Collapsing needs the item, but the flag is cleared either way so a deferred request
            // is also withdrawn.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    } // end hideRefreshItem

    /**
     * The maximum age travels as a long extra; the answer comes back as a manager broadcast, not
     * as a return value.
     */
    private void loadPlaylist(long maxPlaylistAgeMillisecs) {
        Intent intent = new Intent(
            "com.brirenex.lguduoanggrek.Audio550456.PlaylistManager.action.LOAD", null,
            this, Audio550456_PlaylistManager.class);
        
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        intent.putExtra(
            "com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxPlaylistAgeMillisecs);
        
        startService(intent);

    } // end loadPlaylist

    private void setAsRingtone(int contextMenuItemIndex,
        int ringtoneType) {
        
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // a phone service only when the type is TYPE_RINGTONE; the first failing check shows its
        // own toast.
        if (isExternalStorageMounted()) {
        	if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(contextMenuItemIndex)
                		? playlist.getItem(contextMenuItemIndex)
                		: null;
        		if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Audio550456.this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() 
                    		&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio550456.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Set the selected audio item as the desired ringtone type
                        Intent intent = new Intent(Audio550456.this, SetRingtoneService.class);
                        // The item, the playlist folder and the type go to SetRingtoneService as
                        // extras.
                        intent.putExtra(
                            "com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                        intent.putExtra(
                            "com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }
                    
                } else {
                    // Display an error message to the user
                    Toast.makeText(Audio550456.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
                
        	} else {
                // Display an error message to the user
                Toast.makeText(Audio550456.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        	}

        } else {
            Toast.makeText(Audio550456.this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
        
    } // end setAsRingtone

    /**
     * Save the list position and the playlist state.
     */
    private void saveListPosition()
    {
        // Saved only when the layout manager exists. findFirstCompletelyVisibleItemPosition
        // returns -1 when no row is fully visible, stored as 0; the playlist's player state and
        // current index go into the same activity-private preferences.
        int firstItemIndex = 0;
        if (layoutManager != null) {
            firstItemIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            firstItemIndex = firstItemIndex != -1 
                    ? firstItemIndex : 0;	// ensure rounded to zero, not -1
            
            SharedPreferences preferences
                = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                } // end if editor created successfully
            } // end if preferences opened successfully
        } // end if layoutManager exists
        
    } // end saveListPosition

    /**
     * Scroll to restore the list position, if previously saved.
     */
    private void restoreListPosition() {
        // Uses the activity-private preferences that saveListPosition wrote; with no saved value
        // the list scrolls to 0.
        SharedPreferences preferences
            = getPreferences(MODE_PRIVATE);
        int firstItemIndex;
        if (preferences != null) {
            firstItemIndex
                = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(
                    firstItemIndex);
            }
        }   // end if preferences opened successfully
        
    } // end restoreListPosition

    private void setRepeatMode(
            Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode is applied to the service and to the playlist separately, since they can hold
        // different playlist objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        
        // Save the setting in shared preferences
        SharedPreferences prefs =
            getPrefs();
        // Saved under REPEAT_MODE in the named file from getPrefs, which getRepeatMode reads
        // first.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                    repeatMode.name());
                editor.commit();
            }
        }
        
        // Menu selections pass null and so show no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    } // end setRepeatMode

    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Turning shuffle on reorders this playlist; turning it off only changes the mode and
        // keeps the current order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // Apply the mode to the audio service's playlist too
        Playlist audioServicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when hasSameOrder reports a different order
            // from this one, or when there is no local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }   // end if audio service playlist exists

        updateShuffleIcon(shuffleMode);
        
        // Save the setting in shared preferences
        SharedPreferences prefs =
            getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                    shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    } // end setShuffleMode

    /**
     * A named file, separate from the activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.brirenex.lguduoanggrek.AudioActivity",
            MODE_PRIVATE);
    } // end getPrefs

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
            getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name; a missing key yields SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name())
                );
        }

        return shuffleMode;
    } // end loadShuffleMode

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs =
            getPrefs();
        if (prefs != null) {
            // Same for repeat, defaulting to OFF.
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name())
                );
        }

        return mode;
    } // end loadRepeatMode

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint;
            // SHUFFLE keeps the current drawable and takes the active tint; any other mode falls
            // into the SEQUENTIAL case, which sets the shuffle drawable with the inactive tint.
            switch (shuffleMode) {
            case SHUFFLE:
                tint = activeTint;
                break;
                
            default:
                // Only other option is sequential
            case SEQUENTIAL:    // sequential play
                imageButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveTint;
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        } // end if imageView exists
    } // end updateShuffleIcon

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            // Unknown modes fall through to the OFF case; each case picks its drawable and tint,
            // and the SRC_IN filter is applied once after the switch.
            switch (repeatMode) {
            default:
                // Fall through

            case OFF:    // Repeat mode none
                imageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveTint;
                break;
                
            case ALL_TRACKS:    // Repeat mode all items
                imageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int attrColorPrimary = R.attr.colorPrimary;
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, attrColorPrimary));
                tint = activeTint;
                break;
                
            case ONE_TRACK:    // Repeat mode single item
                imageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = activeTint;
                break;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        } // end if imageView exists
    } // end updateRepeatIcon

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily with empty text and reused, its text replaced on each
            // call instead of building a new Toast per tap.
            if (toast == null) {
                toast = Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        } // end if message is non-empty
    } // end showToast

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchTitleTextColor) {
    	// -1 means no primary colour; the controls' background changes only for a real colour, but
    	// the tints are reapplied either way.
    	if(primaryColor != -1) {
    	    toolbarColor = primaryColor;
    	    LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
    	    if (musicControls != null) {
    	        musicControls.setBackgroundColor(toolbarColor);
    	    }
    	}
    	
    	// A -1 text colour makes applyThemeColors derive the tint from the toolbar theme.
    	applyThemeColors(swatchTitleTextColor);
    } // end onToolbarSwatchReady

    /** Starts the cache sync task once both the cache service and the playlist are there. */
    private void syncCache() {
        // Needs both the cache service and a playlist, so it is called from both
        // refreshPlaylistView and the cache connection; whichever comes second starts the sync.
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    } // end syncCache

    /** Brings the cache state of the playlist's items up to date. */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {
        /**
         * Set by syncCache before execute; the task reads the activity's fields from the
         * background thread.
         */
        Audio550456 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Fields are captured once at the start, so a playlist replaced mid-run does not
            // change this pass.
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean result = false;
            if (playlist != null && audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autodownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                // With the service present, each item's cache entry is reconciled with the files
                // on disk and with playback.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                    AudioItem audioServiceItem = isCurrentPlaylist
                                ? audioService.getCurrentItem()
                                : AudioItem.empty();
                    int itemCount = playlist.size();
                    result = false;
                    for (int position = 0;
                            position < itemCount
                            && !isCancelled(); position++) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String fromUri = item.uri;
                            // When the service plays another playlist the comparison is against
                            // AudioItem.empty().
                            boolean isCurrentItem = item.isSameAs(audioServiceItem);
                            if (audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem
                                    = audioCacheService.getItem(fromUri);
                                // A cached flag is cleared when caching is off or the file is
                                // missing; for example an item whose file was deleted gets flag
                                // false and result true, so the list is redrawn.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached if its file exists and
                                    // caching is on; otherwise its state goes back to NONE.
                                    if (cachingEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        audioCacheService
                                                .setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                    
                                // Reads the state from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState type = cacheItem.state;
                                // Queued items start downloading when auto-download is on and the
                                // item is downloadable and not a live stream.
                                if (autodownloadEnabled
                                        && type == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((type == CacheItem.CacheState.PLAYING
                                        || type == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item becomes STOPPED.
                                    audioCacheService
                                            .setItemStatus(fromUri,
                                                    CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }   // end if uri is in the cache

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the item is
                            // skipped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService
                                        .setItemStatus(fromUri, state);
                                result = true;
                            }
                        }   // end if audio item at this position is available
                    }   // end for each audio item in current playlist
                }   // end if audio service is available
                else { // no audio service is available
                    // Without the service only the cached and downloaded checks run; playback
                    // marks are left alone.
                    int itemCount = playlist.size();
                    result = false;
                    for (int position = 0; position < itemCount
                            && !isCancelled(); position++) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(fromUri, false);
                                }
                                else {
                                    if (cacheItem.state
                                            != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        audioCacheService
                                                .setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }   // end if uri is in the cache
                        }   // end if item is valid
                    }   // end for each audio item in current playlist
                }   // end if audio service is not available
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
        
            // result tells onPostExecute whether any entry changed.
            return result;
        } // end doInBackground

        @Override
        protected final void onPostExecute(Object object) {
            // The boolean comes back boxed; the rows are redrawn only if the task was not
            // cancelled and something changed.
            Boolean result = (Boolean) object;
            
            // Update the playlist display as required
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // end onPostExecute

        @Override
        protected final void onCancelled() {
        } // end onCancelled
        
    } // end class CacheSyncTask
    
} // end class Audio550456
