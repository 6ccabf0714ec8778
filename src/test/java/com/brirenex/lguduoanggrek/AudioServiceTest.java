/*
 * Drives AudioService under Robolectric's fake MediaPlayer, where both test URIs last 1000 ms, so
 * a track ends once the looper clock is advanced past that. play creates a service, hands it a
 * two-track playlist and sends the play action with a track index, then idles the looper so
 * preparation finishes. The tests check the next track for each repeat mode and the state
 * broadcasts of play, pause and play. A third test uses a fake media provider to check that
 * SetRingtoneService copies an asset into the public ringtones folder, inserts it and makes it the
 * default ringtone.
 */
package com.brirenex.lguduoanggrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback rules of AudioService and the ringtone hand-over of SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * This is the prefix of the extra keys the service reads and writes. TRACK_INDEX and STATE are
     * both built from it.
     */
    private static final String EXTRA = "com.brirenex.lguduoanggrek.extra.";
    private static final String[] URIS = { "http://example.com/a.mp3", "http://example.com/b.mp3" };
    private static final int DURATION_MS = 1000;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // Each URI gets a 1000 ms duration and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                    new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        }
    }

    private static Playlist twoTracks(Playlist.RepeatMode repeatMode) {
        // The arrays are parallel: URIs, the titles A and B, empty descriptions, and the type
        // "file" for both.
        Playlist playlist = new Playlist.PlaylistBuilder("id/x", "t")
                .addTracks(URIS, new String[] { "A", "B" }, new String[] { "", "" },
                        new String[] { "file", "file" })
                .build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    private static AudioService play(Playlist playlist, int index) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        // onStartCommand is called directly with start id 1. The extra chooses which track plays.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        // Runs the preparation and start callbacks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // {repeat mode, track that ends, expected next track or -1 for stopped}
        Object[][] cases = {
            { Playlist.RepeatMode.OFF, 0, 1 },
            { Playlist.RepeatMode.OFF, 1, -1 },
            { Playlist.RepeatMode.ONE_TRACK, 1, 1 },
            { Playlist.RepeatMode.ALL_TRACKS, 1, 0 },
        };
        for (Object[] c : cases) {
            Playlist playlist = twoTracks((Playlist.RepeatMode) c[0]);
            AudioService service = play(playlist, (Integer) c[1]);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());

            // 1100 ms passes the 1000 ms end, so completion fires. For example, OFF after track 1
            // stops, ALL_TRACKS after track 1 wraps to 0, and ONE_TRACK replays 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS + 100));

            String label = c[0] + " after track " + c[1];
            int expected = (Integer) c[2];
            if (expected < 0) {
                assertEquals(label, AudioService.PlaybackState.Stopped, service.getState());
                // A stopped service also clears its now-playing text.
                assertEquals(label, "", service.getNowPlayingText());
            } else {
                assertEquals(label, AudioService.PlaybackState.Playing, service.getState());
                assertEquals(label, expected, playlist.getCurrentIndex());
                assertEquals(label, URIS[expected], service.getCurrentItem().uri);
            }
        }
    }

    @Test
    public void playPausePlayBroadcastsStatesAndResumes() {
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
        // A broadcast matches only if the filter lists each of its categories, so DEFAULT is
        // listed to hear broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);

        AudioService service = play(twoTracks(Playlist.RepeatMode.OFF), 1);
        // The 1000 ms comes from the media info registered in setUp.
        assertEquals(DURATION_MS, service.getDuration());
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Play is sent for the same index 1 after the pause, with start id 3.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 1), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();

        // The second Playing has no Preparing before it, so playing the paused track resumes it
        // rather than loading it again.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals("B", service.getNowPlayingText());
    }

    /** The media provider as far as MediaStore insertion and RingtoneManager need it. */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Holds the values of the last insert, for the assertions on the ringtone flags and the
         * file path.
         */
        ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // The id 7 returned here is what the test later expects as the default ringtone's id.
            return ContentUris.withAppendedId(uri, 7);
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    @Test
    public void setRingtoneServiceMakesAssetTheDefaultRingtone() {
        // External storage is reported as mounted before the service runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FakeMediaProvider provider = new FakeMediaProvider();
        ShadowContentResolver.registerProviderInternal("media", provider);
        ShadowContentResolver.registerProviderInternal("0@media", provider); // user-qualified uri

        // The asset src/main/assets/Audio550456/track1.wav, packaged into the resources apk.
        AudioItem item = new AudioItem("track1.wav", "Track 1", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", "Audio550456")
                .putExtra("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE",
                        RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on the test thread, so everything below sees its
        // result.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

        Context context = RuntimeEnvironment.getApplication();
        // The default ringtone must be the exact URI the insert returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Boolean.TRUE, provider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(Boolean.FALSE, provider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        // DATA holds the path of the copied file, which must sit directly in the public ringtones
        // folder and be non-empty.
        File copy = new File(provider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                copy.getParentFile());
        assertTrue(copy.length() > 0);
    }
}
