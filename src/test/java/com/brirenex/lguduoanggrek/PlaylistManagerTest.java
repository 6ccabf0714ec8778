/*
 * Runs each PlaylistManager service that no screen starts: it sends intents to the manager's
 * class, with actions under the manager's own prefix, and catches the answering broadcasts through
 * LocalBroadcastManager. Each parameter row gives the screen name plus static setter and getter
 * methods for the manager's held playlist. The caller uses them to hand over a playlist before
 * EXPAND and to read it after EXPAND and LOAD. The single test runs in order: LOAD with nothing
 * saved, EXPAND from a local MediaServer, SAVE, LOAD after clearing the held playlist, and LOAD of
 * a broken file. Each load reads what the previous steps left in mix.json.
 */
package com.brirenex.lguduoanggrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The PlaylistManagers that no screen starts, driven as a caller would: by their own explicit
 * intents, heard through their local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audio550455", (Consumer<Playlist>) Audio550455_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audio550455_PlaylistManager::getLoadedPlaylist},
            {"Audioplayer_1586228761_37faff8cee",
                (Consumer<Playlist>) Audioplayer_1586228761_37faff8cee_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audioplayer_1586228761_37faff8cee_PlaylistManager::getCurrentPlaylist},
        });
    }

    /**
     * Extra keys share this prefix for every manager. Actions and broadcasts use the per-manager
     * prefix instead.
     */
    private static final String EXTRA = "com.brirenex.lguduoanggrek.PlaylistManager.extra.";

    private final String prefix;
    private final Class<?> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Every broadcast heard by the receiver, in the order it arrived.
     */
    private final List<Intent> heard = new ArrayList<>();

    public PlaylistManagerTest(String name, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist)
            throws ClassNotFoundException {
        // For example, "Audio550455" gives
        // "com.brirenex.lguduoanggrek.Audio550455.PlaylistManager.".
        prefix = "com.brirenex.lguduoanggrek." + name + ".PlaylistManager.";
        manager = Class.forName("com.brirenex.lguduoanggrek." + name + "_PlaylistManager");
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    /** Starts the manager with an action and a file name, and returns the next broadcast. */
    private Intent send(String action, Intent extras) {
        // Remembers the count so that only a broadcast arriving after this call is returned.
        int before = heard.size();
        // Every call targets the manager class explicitly and names the file mix.json.
        app.startService(extras.setAction(prefix + "action." + action).setClass(app, manager)
                .putExtra(EXTRA + "FILENAME", "mix.json"));
        // Drives the host until a new broadcast arrives, failing after 5 s.
        assertTrue(host.runUntil(() -> heard.size() > before, 5000));
        return heard.get(before);
    }

    @Test
    public void loadsExpandsAndSavesAPlaylistSentByIntent() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // The filter lists DEFAULT so that broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);

        try (MediaServer server = new MediaServer()) {
            // A one-entry playlist is served for the expansion step.
            server.pages.put("/playlist.m3u", "#EXTM3U\n#EXTINF:12,Extra One\naudio/extra1.wav\n");

            Intent answer = send("LOAD", new Intent());
            // mix.json has not been written yet, so the load reports NOT_FOUND.
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
            assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));

            // The caller hands over the playlist to expand, then names the arrays of its tracks
            setPlaylist.accept(new Playlist.PlaylistBuilder("Mix/playlist_1", "Mix").build());
            answer = send("EXPAND", new Intent()
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio550456_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550456_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550456_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550456_track_types));
            assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", answer.getAction());
            assertEquals("Mix/playlist_1", answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Four tracks: three from the Audio550456 arrays plus the m3u entry at index 3.
            assertEquals(4, getPlaylist.get().size());
            assertEquals("Extra One", getPlaylist.get().getItem(3).title);

            answer = send("SAVE", new Intent());
            assertEquals(prefix + "broadcast.PLAYLIST_SAVED", answer.getAction());
            assertEquals("mix.json", answer.getStringExtra(EXTRA + "FILENAME"));
        }

        // Clears the held playlist, so the next LOAD has to read mix.json while the server is
        // closed.
        setPlaylist.accept(null);
        Intent answer = send("LOAD", new Intent());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", answer.getAction());
        assertEquals("Mix/playlist_1", answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Extra One", getPlaylist.get().getItem(3).title);

        // A saved file that does not parse loads nothing, and says why
        try (FileOutputStream out = app.openFileOutput("mix.json", Context.MODE_PRIVATE)) {
            // A lone '{' is not valid JSON, so the load fails with ERROR_LOADING.
            out.write('{');
        }
        answer = send("LOAD", new Intent());
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
    }
}
