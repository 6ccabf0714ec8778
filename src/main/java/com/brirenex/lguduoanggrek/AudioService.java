package com.brirenex.lguduoanggrek;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it, hand over their playlist
 * and send PLAY/PAUSE/STOP/NEXT/PREVIOUS intents; the service reports state, position, track and
 * now-playing text through local broadcasts and keeps a foreground notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /** Player state; the constant names are sent in broadcasts and persisted by the screens. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String PACKAGE = "com.brirenex.lguduoanggrek.";

    private static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MS = 1000;

    /** The last playlist a PlaylistManager loaded; only touched on the main thread. */
    private static Playlist lastLoadedPlaylist;
    /** The running instance, so a playlist loaded for a pending PLAY can reach it. */
    private static AudioService instance;

    /** ms to seek to once the next track is prepared; written by the screens before play. */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServiceBinder<AudioService> binder;
    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean foreground;
    private int playerType;
    /** Resume after an audio focus loss; stored for the screens, no focus handling yet. */
    private boolean autoResume;

    // A PLAY for a playlist the service does not hold waits here for onPlaylistLoaded.
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * Called by a PlaylistManager (worker thread) with a freshly loaded playlist. It is kept for
     * later PLAY intents and starts a PLAY that was waiting for this playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                lastLoadedPlaylist = loaded;
                AudioService service = instance;
                if (loaded != null && service != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.playRequested(service.pendingIndex, service.pendingTitle);
                }
            }
        });
    }

    /**
     * Called by a PlaylistManager (worker thread) after it expanded a playlist; the argument is the
     * playlist as it was before. A kept copy of that playlist is outdated and is dropped. The
     * screens hand the expanded playlist to a bound service themselves.
     */
    public static void onPlaylistExpanded(final Playlist before) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (lastLoadedPlaylist != null && lastLoadedPlaylist.isSamePlaylist(before)) {
                    lastLoadedPlaylist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        binder = new ServiceBinder<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    /** Every bind gets the binder, whatever the action (PLAY intents are bound too). */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY with a PLAYLIST_ID the service does not hold takes the last loaded playlist of that id,
     * or asks the screen's PlaylistManager to load it and plays once it arrives.
     */
    private void handlePlayIntent(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        pendingPlaylistId = null;
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            if (lastLoadedPlaylist != null && playlistId.equals(lastLoadedPlaylist.id)) {
                playlist = lastLoadedPlaylist;
            } else {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        Log.w(TAG, "Playlist load intent cancelled", e);
                    }
                }
                return;
            }
        }
        playRequested(index, title);
    }

    /**
     * Plays the requested track. The title, when given, finds the track if the index no longer
     * points at it. A paused current track resumes; a playing or preparing one goes on.
     */
    private void playRequested(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (title != null) {
            AudioItem item = playlist.getItem(index);
            for (int i = 0; i < playlist.size() && (item == null || !title.equals(item.title)); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    item = playlist.getItem(i);
                }
            }
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (AudioItem.areSame(playlist.getItem(index), currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /** Opens track index of the held playlist and prepares it; onPrepared starts it. */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to open " + item.uri, e);
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** End of track: advance by the playlist's repeat and shuffle rules, or stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** A seek ends after seekTo returns; only then does the player report the new position. */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastPosition();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        fail();
        return true;
    }

    /** Reports that the current track cannot be played and stops. */
    private void fail() {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_could_not_open_file, getNowPlayingText()));
        stop();
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state, broadcasts it and keeps the notification and position updates in step. */
    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
            startForeground(NOTIFICATION_ID, buildNotification());
            foreground = true;
        } else if (foreground && newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
            foreground = false;
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null ? playlist.title : null)
                .setContentText(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("fromNotification", true);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    private void broadcastPosition() {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** The playlist the service plays from; null when none was handed over. */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item loaded into the player; null while stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title, else its uri; "" when there is none. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /** Track length in ms, -1 while no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Play position in ms, -1 while no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared, so duration and position are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current item plays from the network: neither an asset nor a local file. */
    public boolean isStreaming() {
        if (currentItem == null || currentItem.isAsset() || currentItem.uri == null) {
            return false;
        }
        return !currentItem.uri.startsWith("/") && !currentItem.uri.startsWith("file:");
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
