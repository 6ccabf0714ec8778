/*
 * Launches each listed screen by the class its launcher intent names and checks the playlist and
 * track-info behaviour. A local MediaServer serves the extra playlist and the status page, and a
 * ServiceHost runs AudioService and AudioCacheService. launch waits until the list shows five
 * rows. row, contextMenu, trackInfo and dialog rebuild rows, pick context-menu entries and read
 * the latest dialog. One test checks the title, the expanded rows and the saved playlist file,
 * which is loaded again after the server is closed. The other tests open track info for an asset,
 * a remote file and live streams, across rotation, cancellation and failed status pages.
 */
package com.brirenex.lguduoanggrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * The jobs every screen has, run from its launcher intent with Robolectric as the host: it opens
 * with its playlist, and its track info works. They run here on the screens that have only these
 * (they play nothing); ScreenTest runs them with the player's jobs on the others. The screens'
 * common data: row 0 an asset, 1 a remote file, 2 a live stream, 3 and 4 the entries of the
 * expandable playlist (a file and a stream).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp", shadows = MinimalScreenTest.ManagedDialogs.class)
public class MinimalScreenTest {

    /**
     * Android's own managed dialogs: Robolectric's stand-in prepares a dialog only when it creates
     * it and keeps none across a rotation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow is attached to, used as the target of the direct calls.
         */
        @RealObject private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The call goes to Activity's own implementation, so the framework's managed-dialog
            // bookkeeping runs.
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
        // Each name is used as the activity's class-name suffix, as its asset folder and as the
        // prefix of its resources.
        return Arrays.asList(new Object[][] {
            {"Audio550458"},
            {"Audioplayer_1600045704_b16713635f"},
        });
    }

    static final int DURATION_MS = 10000;
    /**
     * The fields are current 12, status 1, peak 40, max 100, unique 30, bitrate 128 and the song
     * title "Night Song".
     */
    static final String STATUS_PAGE = "<html><body>12,1,40,100,30,128,Night Song</body></html>";

    final String screen;
    ServiceHost host;
    MediaServer server;
    ActivityController<? extends Activity> controller;
    Activity activity;

    public MinimalScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        // The playlist's two entries are a relative .wav of 12 s and a stream marked -1. They
        // become rows 3 and 4.
        server.pages.put("/playlist.m3u", "#EXTM3U\n#EXTINF:12,Extra One\naudio/extra1.wav\n"
                + "#EXTINF:-1,Extra Radio\nhttp://localhost:8765/radio\n");
        // Every source plays for DURATION_MS; an asset is known by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source is given the same 10 s duration and no preparation delay.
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
            // The screen is torn down only if a test left it running, since a test may have
            // destroyed it already.
            controller.pause().stop().destroy();
        }
        server.close();
    }

    void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.brirenex.lguduoanggrek." + screen);
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Five rows: three from the screen's arrays and two from the expanded playlist.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    void await(BooleanSupplier done) {
        // runUntil returns false when its 5 s run out, which fails the test.
        assertTrue(host.runUntil(done, 5000));
    }

    String[] data(String name) {
        // For example, "titles" looks up the array resource named screen + "_track_titles".
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + "_track_" + name, "array", activity.getPackageName()));
    }

    /** A row as the list shows it. */
    View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A fresh holder of view type 0 is bound to the position, so the text can be read whether
        // or not that row is laid out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    void contextMenu(int position, int titleId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row must already be laid out, or no holder is found for the position.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title against the string resource.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry " + activity.getString(titleId));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsPlaylistExpandedSavedAndLoadedAgain() throws Exception {
        launch();
        String title = activity.getTitle().toString();
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                screen + "_activity_title", "string", activity.getPackageName())), title);
        assertEquals(title + " One", text(row(0), R.id.row_title));
        assertEquals("Extra Radio", text(row(4), R.id.row_title));
        // The test waits until the screen has written its playlist file into the app's files
        // directory.
        await(() -> activity.getFileStreamPath(screen + "_playlist.json").exists());
        controller.pause().stop().destroy();

        server.close();   // the next start reads the saved playlist, not the server
        launch();
        // Row 3 now comes from the saved file, because the server is closed.
        assertEquals("Extra One", text(row(3), R.id.row_title));
    }

    /** Opens a row's track info and returns the info dialog once it shows. */
    Dialog trackInfo(int position) {
        contextMenu(position, R.string.audio_context_menu_track_info);
        // A progress dialog shows first, and the info dialog replaces it when loading ends.
        assertTrue(dialog() instanceof ProgressDialog);
        await(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        return dialog();
    }

    @Test
    public void trackInfoShowsTheTagsOfFilesAndSurvivesRotation() throws Exception {
        launch();
        DataSource assetSource;
        // The asset is opened the way the app opens it, so its key is built from the same offset.
        // With the transform from setUp this becomes "asset@" plus the offset.
        try (AssetFileDescriptor asset = activity.getAssets().openFd(screen + "/track1.wav")) {
            assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // The remote file's tags are keyed by its URL from the screen's files array.
        ShadowMediaMetadataRetriever.addMetadata(data("files")[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");

        View info = trackInfo(0).getWindow().getDecorView();
        assertEquals(data("titles")[0], text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("Dawn", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals(data("descriptions")[0], text(info, R.id.description_text));
        // The status section is hidden for anything that is not a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        info = trackInfo(1).getWindow().getDecorView();
        assertEquals(data("titles")[1], text(info, R.id.title_text));
        assertEquals("Bo", text(info, R.id.artist_text));
        // Fields without a tag are hidden, as the album is here.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        // Recreating the activity stands for a rotation. The info dialog must come back showing
        // the same data.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog().isShowing());
        assertEquals("Bo", text(dialog().getWindow().getDecorView(), R.id.artist_text));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        RecyclerView list = activity.findViewById(R.id.recycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // Rotated while an asset's info loads: the playlist is not back yet, and the info still
        // opens, with the item's own data
        contextMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        await(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals(data("titles")[0], text(dialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void trackInfoShowsTheStatusOfLiveStreamsAndSkipsFailedOnes() throws Exception {
        launch();
        server.pages.put("/7.html", STATUS_PAGE);
        // The 500 ms delay lets the progress dialog be cancelled before the page arrives.
        server.delayMs = 500;
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog progress = dialog();
        progress.cancel();
        // The condition is never true, so this just runs the host for 1 s and ignores the result.
        host.runUntil(() -> false, 1000);
        // No new dialog appeared after the cancel, so the late answer was dropped.
        assertTrue(dialog() == progress && !progress.isShowing());
        server.delayMs = 0;

        View info = trackInfo(2).getWindow().getDecorView();
        String nl = System.getProperty("line.separator");
        // The row title comes first, then a blank line, then the song title from the status page.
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
                // Without a page the server answers with an error, which the loader reports as -1.
                server.pages.remove("/7.html");
            } else {
                server.pages.put("/7.html", "<html>not a status page</html>");
            }
            for (int attempt = 0; attempt < 2; attempt++) {
                int requests = server.requests("/7.html");
                info = trackInfo(position).getWindow().getDecorView();
                assertEquals(text(row(position), R.id.row_title), text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                // Only the first attempt reaches the server. The second opens without asking
                // again.
                assertEquals(requests + (attempt == 0 ? 1 : 0), server.requests("/7.html"));
            }
        }
    }
}
