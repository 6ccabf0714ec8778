/*
 * Runs the player's behaviour once per screen listed in screens(), driving the launched activity
 * through its list rows, buttons, options menu and context menu and checking the AudioService that
 * the inherited host runs. Service work only happens when the host delivers started intents and
 * idles the main looper, so tests wait with await instead of asserting straight after a click.
 * Time moves only when idleFor advances the main looper's clock, which is how seeking, the paused
 * blink and track completion are reached without real waiting.
 */
package com.brirenex.lguduoanggrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The player's jobs, with the jobs every screen has (MinimalScreenTest), run on each screen that
 * plays its playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends MinimalScreenTest {

    /**
     * Each row's one string is passed through the constructor to MinimalScreenTest, and the "{0}"
     * pattern names each run after it.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio550456"},
            {"Audio550457"},
            {"Audio550460"},
            {"Audio550461"},
            {"Audio550463"},
            {"Audio550464"},
            {"Audio550467"},
            {"Audio550468"},
            {"Audio550471"},
            {"Audio550473"},
            {"Audio550474"},
            {"Audio550462"},
        });
    }

    public ScreenTest(String screen) {
        super(screen);
    }

    /**
     * The host keeps one instance per service class, so every call returns the same AudioService
     * the activity talks to.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
     * currently bound can be tapped.
     */
    private void tap(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * onPrepareOptionsMenu runs on every call so checked states match the current settings before
     * items are found or read.
     */
    private Menu optionsMenu() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
    }

    private Intent sharedIntent() {
        // Takes the next recorded activity start, so successive calls see successive shares in
        // order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    /**
     * Advances the paused main looper's clock by ms and runs whatever falls due, such as progress
     * updates.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tapPlaysTheRowAndTheControlsFollowThePlayer() throws Exception {
        launch();
        tap(0);
        await(() -> service().isPlaying());
        // The last delivered intent is the play command, carrying the tapped row's index 0 as an
        // extra.
        Intent play = host.delivered.get(host.delivered.size() - 1);
        assertEquals(service().getPlayAction(), play.getAction());
        assertEquals(0, play.getIntExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", -1));
        assertEquals(data("titles")[0], service().getNowPlayingText());
        assertEquals(data("titles")[0], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The total time is shown as minutes:seconds, here ten seconds.
        assertEquals("0:10", text(R.id.time_total));
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals(data("titles")[0], shadowOf(notification).getContentText().toString());
        assertEquals(activity.getClass().getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        idleFor(3000);
        // Dividing by 1000 keeps only whole seconds, so drift under a second in the progress does
        // not fail the check.
        assertEquals(3, seekBar.getProgress() / 1000);
        assertEquals("0:03", text(R.id.time_current));
        // Calling the listener with fromUser true acts as a drag to 7000 ms; idling then lets the
        // seek reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, service().getCurrentPosition() / 1000);
        assertEquals(7, seekBar.getProgress() / 1000);
        assertEquals("0:07", text(R.id.time_current));

        click(R.id.pause);
        await(() -> service().isPaused());
        assertTrue(shown(R.id.play));
        // While paused the current time blinks: hidden after 500 ms, shown again after 500 more.
        idleFor(500);
        assertFalse(shown(R.id.time_current));
        idleFor(500);
        assertTrue(shown(R.id.time_current));
    }

    /** Waits until the service plays the row and the controls show it. */
    private void playing(int position) {
        // The title is read from the row before waiting, so the wait checks that the control bar
        // shows this row's track.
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
        // These three clicks end on row 0 and the next one on row 1, only moving the highlight
        // while the service holds the other playlist; play then starts this screen's selected row.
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
        // Idling a whole track length lets the track complete, and the service moves on to row 2.
        idleFor(DURATION_MS);   // the end of the track: on to the next one
        playing(2);
    }

    @Test
    public void shuffleAndRepeatAreSetShownSavedAndFollowed() throws Exception {
        launch();
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // From the launch state one click sets ONE_TRACK and a second sets all-tracks repeat, each
        // with its own toast and icon.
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

        // Row 4 is the list's last row here, since next from it wraps to row 0.
        tap(4);
        playing(4);
        click(R.id.next);   // the last track wraps to the first under ALL_TRACKS
        playing(0);
        option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        click(R.id.prev);   // and stays first without repeat
        // Waits until the previous command has been delivered, so the check that row 0 still plays
        // comes after the service handled it.
        await(() -> host.delivered.get(host.delivered.size() - 1).getAction().equals(service().getPreviousAction()));
        playing(0);

        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_on);
        // Destroying and relaunching the activity shows the chosen modes are saved and restored,
        // both in the menu and in the service.
        controller.pause().stop().destroy();
        launch();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void setAsSoundAsksForPermissionThenSetsTheTrack() throws Exception {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Write-settings access starts refused, so setting a sound must first go through the
        // permission request; storage is granted and mounted.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioServiceTest.FakeMediaProvider provider = new AudioServiceTest.FakeMediaProvider();
        // The fake provider is registered under both authorities so media inserts reach it either
        // way, and its inserted values can be checked afterwards.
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

        // Row 2 is a live stream, which cannot become an alarm sound; then unmounted storage
        // blocks a notification sound with its own toast.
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
        // The context-menu share puts the row's title and file inside the formatted text.
        assertEquals(activity.getString(R.string.listening_to, data("titles")[1] + " " + data("files")[1]),
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.share);
        // With nothing playing the share option names the app.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        tap(1);
        await(() -> service().isPlaying());
        option(R.id.share);
        // While row 1 plays, the title fills the formatted text and the file follows after a
        // space.
        assertEquals(activity.getString(R.string.listening_to, data("titles")[1]) + " " + data("files")[1],
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuRefreshesGoesToTheCurrentTrackAndStops() throws Exception {
        launch();
        tap(1);
        playing(1);
        // The refresh item's action view stays expanded while a refresh runs, so its collapse
        // marks the end.
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        option(R.id.refresh);   // the same list again: the playing track stays the current one
        await(() -> !refresh.isActionViewExpanded());
        assertTrue(row(1).isActivated());
        // Appends one entry to the served list, so the next refresh yields six rows with "Extra
        // Two" last.
        server.pages.put("/playlist.m3u", server.pages.get("/playlist.m3u") + "#EXTINF:3,Extra Two\nextra2.wav\n");
        option(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        RecyclerView list = activity.findViewById(R.id.recycler);
        await(() -> list.getAdapter().getItemCount() == 6 && !refresh.isActionViewExpanded());
        assertEquals("Extra Two", text(row(5), R.id.row_title));

        // After the list changed, going to the current track only toasts that there is none.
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
        // The served body "RIFF tone" is 9 bytes, the file length checked at the end.
        server.pages.put("/audio/track2.wav", "RIFF tone");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Installs a cache holding one QUEUED entry before launch; with auto-download on, the
        // screen is expected to download it.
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
        // A started intent reached FileDownloader, showing the download went through it.
        assertTrue(host.delivered.stream().anyMatch(i -> FileDownloader.class.getName().equals(
                i.getComponent().getClassName())));
        assertEquals(9, new java.io.File(cache.getItemPath(remote)).length());
    }
}
