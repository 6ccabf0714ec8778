package com.brirenex.lguduoanggrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * Each screen's jobs, run from its launcher intent with Robolectric as the host, against the
 * screens' common data: row 0 an asset, 1 a remote file, 2 a live stream, 3 and 4 the entries
 * of the expandable playlist (a file and a stream).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp", shadows = ScreenTest.ManagedDialogs.class)
public class ScreenTest {

    /**
     * Android's own managed dialogs: Robolectric's stand-in prepares a dialog only when it creates
     * it and keeps none across a rotation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct boolean showDialog(int id, Bundle args);
            @org.robolectric.util.reflector.Direct void dismissDialog(int id);
            @org.robolectric.util.reflector.Direct void removeDialog(int id);
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio550456"},
            {"Audio550457"},
            {"Audio550460"},
            {"Audio550461"},
            {"Audio550463"},
            {"Audio550464"},
            {"Audio550468"},
            {"Audio550471"},
            {"Audio550473"},
            {"Audio550474"},
            {"Audio550462"},
        });
    }

    private static final int DURATION_MS = 10000;
    private static final String STATUS_PAGE = "<html><body>12,1,40,100,30,128,Night Song</body></html>";

    private final String screen;
    private ServiceHost host;
    private MediaServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        server.pages.put("/playlist.m3u", "#EXTM3U\n#EXTINF:12,Extra One\naudio/extra1.wav\n"
                + "#EXTINF:-1,Extra Radio\nhttp://localhost:8765/radio\n");
        // Every source plays for DURATION_MS; an asset is known by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        host = new ServiceHost();
        host.bind(AudioService.class, "com.brirenex.lguduoanggrek.audio.action.START",
                "com.brirenex.lguduoanggrek.audio.action.PLAY");
        host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // A screen left running would hear the next test's broadcasts (LocalBroadcastManager is static)
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.close();
    }

    private void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.brirenex.lguduoanggrek." + screen);
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    private void await(BooleanSupplier done) {
        assertTrue(host.runUntil(done, 5000));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String[] data(String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + "_track_" + name, "array", activity.getPackageName()));
    }

    /** A row as the list shows it. */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(int position, int titleId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry " + activity.getString(titleId));
    }

    private Menu optionsMenu() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private Intent sharedIntent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void opensWithItsPlaylistExpandedSavedAndLoadedAgain() throws Exception {
        launch();
        String title = activity.getTitle().toString();
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                screen + "_activity_title", "string", activity.getPackageName())), title);
        assertEquals(title + " One", text(row(0), R.id.row_title));
        assertEquals("Extra Radio", text(row(4), R.id.row_title));
        await(() -> activity.getFileStreamPath(screen + "_playlist.json").exists());
        controller.pause().stop().destroy();

        server.close();   // the next start reads the saved playlist, not the server
        launch();
        assertEquals("Extra One", text(row(3), R.id.row_title));
    }

    @Test
    public void tapPlaysTheRowAndTheControlsFollowThePlayer() throws Exception {
        launch();
        tap(0);
        await(() -> service().isPlaying());
        Intent play = host.delivered.get(host.delivered.size() - 1);
        assertEquals(service().getPlayAction(), play.getAction());
        assertEquals(0, play.getIntExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", -1));
        assertEquals(data("titles")[0], service().getNowPlayingText());
        assertEquals(data("titles")[0], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(data("titles")[0], shadowOf(shadowOf(service()).getLastForegroundNotification())
                .getContentText().toString());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        idleFor(3000);
        assertEquals(3, seekBar.getProgress() / 1000);
        assertEquals("0:03", text(R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, service().getCurrentPosition() / 1000);
        assertEquals(7, seekBar.getProgress() / 1000);
        assertEquals("0:07", text(R.id.time_current));

        click(R.id.pause);
        await(() -> service().isPaused());
        assertTrue(shown(R.id.play));
        idleFor(500);
        assertFalse(shown(R.id.time_current));
        idleFor(500);
        assertTrue(shown(R.id.time_current));
    }

    /** Waits until the service plays the row and the controls show it. */
    private void playing(int position) {
        String title = text(row(position), R.id.row_title);
        await(() -> service().isPlaying() && title.equals(text(R.id.track_title)));
        assertTrue(row(position).isActivated());
    }

    @Test
    public void controlsMoveTheSelectionOrGoThroughTheService() throws Exception {
        // Another screen's playlist is in the service: the controls only move the selection
        service().setPlaylist(new Playlist.PlaylistBuilder("Other/playlist", "Other")
                .addTracks(new String[] {"http://localhost:8765/other.wav"}, null, null, null).build());
        launch();
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        click(R.id.next);
        assertTrue(row(1).isActivated());

        click(R.id.play);
        playing(1);
        click(R.id.next);
        playing(2);
        click(R.id.prev);
        playing(1);
        click(R.id.pause);
        await(() -> service().isPaused());
        click(R.id.play);
        playing(1);
        idleFor(DURATION_MS);   // the end of the track: on to the next one
        playing(2);
    }

    @Test
    public void shuffleAndRepeatAreSetShownSavedAndFollowed() throws Exception {
        launch();
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

        tap(4);
        playing(4);
        click(R.id.next);   // the last track wraps to the first under ALL_TRACKS
        playing(0);
        option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        click(R.id.prev);   // and stays first without repeat
        await(() -> host.delivered.get(host.delivered.size() - 1).getAction().equals(service().getPreviousAction()));
        playing(0);

        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        launch();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    /** Opens a row's track info and returns the info dialog once it shows. */
    private Dialog trackInfo(int position) {
        contextMenu(position, R.string.audio_context_menu_track_info);
        assertTrue(dialog() instanceof ProgressDialog);
        await(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        return dialog();
    }

    @Test
    public void trackInfoShowsTheTagsOfFilesAndSurvivesRotation() throws Exception {
        launch();
        DataSource assetSource;
        try (AssetFileDescriptor asset = activity.getAssets().openFd(screen + "/track1.wav")) {
            assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(data("files")[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");

        View info = trackInfo(0).getWindow().getDecorView();
        assertEquals(data("titles")[0], text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("Dawn", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals(data("descriptions")[0], text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        info = trackInfo(1).getWindow().getDecorView();
        assertEquals(data("titles")[1], text(info, R.id.title_text));
        assertEquals("Bo", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog().isShowing());
        assertEquals("Bo", text(dialog().getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void trackInfoShowsTheStatusOfLiveStreamsAndSkipsFailedOnes() throws Exception {
        launch();
        server.pages.put("/7.html", STATUS_PAGE);
        server.delayMs = 500;
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog progress = dialog();
        progress.cancel();
        host.runUntil(() -> false, 1000);
        assertTrue(dialog() == progress && !progress.isShowing());
        server.delayMs = 0;

        View info = trackInfo(2).getWindow().getDecorView();
        String nl = System.getProperty("line.separator");
        assertEquals(data("titles")[2] + nl + nl + "Night Song", text(info, R.id.title_text));
        assertEquals(String.join(nl, activity.getString(R.string.metadata_status_online),
                activity.getString(R.string.metadata_current_listeners, 12, 30),
                activity.getString(R.string.metadata_peak_listeners, 40),
                activity.getString(R.string.metadata_max_listeners, 100),
                activity.getString(R.string.metadata_bitrate, 128)), text(info, R.id.shoutcast_text));

        // No status page (-1) for the stream, then a page that is none (-3) for the playlist's
        // stream: each opens with the item's own data and is not queried again.
        for (int position : new int[] {2, 4}) {
            if (position == 2) {
                server.pages.remove("/7.html");
            } else {
                server.pages.put("/7.html", "<html>not a status page</html>");
            }
            for (int attempt = 0; attempt < 2; attempt++) {
                int requests = server.requests("/7.html");
                info = trackInfo(position).getWindow().getDecorView();
                assertEquals(text(row(position), R.id.row_title), text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                assertEquals(requests + (attempt == 0 ? 1 : 0), server.requests("/7.html"));
            }
        }
    }

    @Test
    public void setAsSoundAsksForPermissionThenSetsTheTrack() throws Exception {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioServiceTest.FakeMediaProvider provider = new AudioServiceTest.FakeMediaProvider();
        ShadowContentResolver.registerProviderInternal("media", provider);
        ShadowContentResolver.registerProviderInternal("0@media", provider);
        launch();

        contextMenu(0, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                text(dialog().getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals(Boolean.TRUE, provider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));

        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        launch();
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, data("titles")[1] + " " + data("files")[1]),
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        tap(1);
        await(() -> service().isPlaying());
        option(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, data("titles")[1]) + " " + data("files")[1],
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuRefreshesGoesToTheCurrentTrackAndStops() throws Exception {
        launch();
        server.pages.put("/playlist.m3u", server.pages.get("/playlist.m3u") + "#EXTINF:3,Extra Two\nextra2.wav\n");
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        option(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        RecyclerView list = activity.findViewById(R.id.recycler);
        await(() -> list.getAdapter().getItemCount() == 6 && !refresh.isActionViewExpanded());
        assertEquals("Extra Two", text(row(5), R.id.row_title));

        option(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(0);
        await(() -> service().isPlaying());
        option(R.id.stop);
        await(() -> service().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void cacheSyncDownloadsQueuedTracksWhenAutoDownloadIsOn() throws Exception {
        String remote = MediaServer.URL + "/audio/track2.wav";
        server.pages.put("/audio/track2.wav", "RIFF tone");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.setStatus(remote, CacheItem.CacheState.QUEUED);
        AudioCacheService.putCache("audio_cache.dat", cache);
        CachePreferences.autoDownloadEnabled = true;
        try {
            launch();
            await(() -> cache.isCached(remote));
        } finally {
            CachePreferences.autoDownloadEnabled = false;
            AudioCacheService.putCache("audio_cache.dat", null);
        }
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(remote));
        assertTrue(host.delivered.stream().anyMatch(i -> FileDownloader.class.getName().equals(
                i.getComponent().getClassName())));
        assertEquals(9, new java.io.File(cache.getItemPath(remote)).length());
    }
}
