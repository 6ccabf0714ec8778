/*
 * Checks Playlist under Robolectric: items built from parallel arrays of uris, titles,
 * descriptions and type names, M3U entries expanded from a local HTTP server, save and load
 * through PlaylistLoader in app-private files, and how next and previous move the current index
 * under each repeat and shuffle mode. The next and previous helpers fold a move's boolean answer
 * and the index it leaves into one "answer@index" string, so each cursor assertion checks both at
 * once.
 */
package com.brirenex.lguduoanggrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brirenex.lguduoanggrek.AudioItem.TrackType;
import com.brirenex.lguduoanggrek.Playlist.AdvanceReason;
import com.brirenex.lguduoanggrek.Playlist.RepeatMode;
import com.brirenex.lguduoanggrek.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Playlist building (with M3U expansion), saving/loading, and cursor movement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistTest {

    /**
     * Playlist id for the builders here; the tests expect the folder to come out as the text
     * before the slash, "Audio550456".
     */
    private static final String ID = "Audio550456/playlist_1";

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A playlist of size asset tracks "t0.mp3"... */
    private static Playlist playlist(int size, RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Tracks");
        builder.repeatMode = repeatMode;
        // Item i gets "t<i>.mp3" as its uri, title and description alike, with the type "asset".
        return builder.addTracks(files, files, files, types).build();
    }

    /**
     * Renders the answer of next and the index it leaves, e.g. "true@1" after moving from 0 to 1,
     * or "false@2" at the end of three tracks without repeat.
     */
    private static String next(Playlist p, AdvanceReason reason) {
        return p.next(reason) + "@" + p.getCurrentIndex();
    }

    private static String previous(Playlist p) {
        return p.previous() + "@" + p.getCurrentIndex();
    }

    /**
     * Every call overwrites the same file, and a failed load stops the test before a playlist is
     * returned.
     */
    private Playlist saveAndLoad(Playlist p) throws Exception {
        new Playlist.PlaylistLoader(p).save(ctx, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "test_playlist.json");
        assertFalse(loader.hasFailed());
        return loader.getPlaylist(ctx);
    }

    // ---- loader

    @Test
    public void loaderRoundTripRestoresPlaylistAndSaveTime() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Songs");
        builder.repeatMode = RepeatMode.ALL_TRACKS;
        builder.author = "Ann";
        Playlist original = builder.addTracks(new String[] {"a.mp3", "http://h/b.mp3"},
                new String[] {"A", "B"}, new String[] {"da", "db"},
                new String[] {"asset", "file"}).build();
        // Moves the cursor off its starting -1, so the round trip must keep a chosen index.
        original.setCurrentIndex(1);
        // Taken before save, so a loaded timestamp at or after it shows the stored time is the
        // save's own, and the age check shows it is not in the future.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(original).save(ctx, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "round.json");
        assertFalse(loader.hasFailed());
        assertFalse(loader.isCancelled());
        long age = System.currentTimeMillis() - loader.timestamp;
        assertTrue(age >= 0 && loader.timestamp >= before);
        Playlist copy = loader.getPlaylist(ctx);
        assertTrue(copy.isEqual(original));
        assertEquals("Songs", copy.title);
        assertEquals("Ann", copy.author);
        assertEquals("Audio550456", copy.folder);
        assertEquals(RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(TrackType.ASSET, copy.getItem(0).type);
        assertEquals("db", copy.getItem(1).description);
    }

    @Test
    public void loaderReportsMissingAndCorruptFiles() throws Exception {
        // A missing file surfaces as FileNotFoundException thrown from load, while a file that
        // exists but cannot be parsed lets load return normally with hasFailed true.
        assertThrows(FileNotFoundException.class,
                () -> new Playlist.PlaylistLoader().load(ctx, "no_such_playlist.json"));

        try (OutputStream out = ctx.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"x\", \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "corrupt.json");
        assertTrue(loader.hasFailed());
    }

    // ---- builder

    @Test
    public void builderTurnsParallelArraysIntoTypedItems() {
        // Type names are matched regardless of case: "FILE" yields TrackType.FILE just as "asset"
        // yields ASSET.
        Playlist p = new Playlist.PlaylistBuilder(ID, "T").addTracks(
                new String[] {"a.mp3", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "L"}, new String[] {"da", "db", "dl"},
                new String[] {"asset", "FILE", "stream"}).build();
        assertEquals(3, p.size());
        assertEquals(TrackType.ASSET, p.getItem(0).type);
        assertEquals(TrackType.FILE, p.getItem(1).type);
        assertEquals(TrackType.STREAM, p.getItem(2).type);
        assertEquals("http://h/b.mp3", p.getItem(1).uri);
        assertEquals("B", p.getItem(1).title);
        assertEquals("dl", p.getItem(2).description);
        assertEquals(ID, p.id);
        assertEquals("Audio550456", p.folder);
        // A freshly built playlist has no current track: its index stays -1 until next or
        // setCurrentIndex moves it.
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void builderExpandsM3uEntriesAndSkipsFailedFetches() throws Exception {
        // The assertions expect the duration -1 entry as STREAM and the others as FILE, titles
        // taken from after the EXTINF comma, the blank line skipped, and the relative path
        // resolved against the list's own host and port.
        String m3u = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://radio.example/live\n"
                + "#EXTINF:215,Song Two\nsongs/two.mp3\n\nhttp://files.example/three.mp3\n";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so /missing.m3u gets the server's 404 and its entry adds
        // no items.
        server.createContext("/list.m3u", exchange -> {
            byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist p = new Playlist.PlaylistBuilder(ID, "T").addTracks(
                    new String[] {"a.mp3", base + "/list.m3u", base + "/missing.m3u", "http://h/l"},
                    new String[] {"A", "List", "Missing", "L"}, new String[] {"", "", "", ""},
                    new String[] {"asset", "playlist", "playlist", "stream"}).build();

            // One asset, three entries from the list, none from the failed fetch and the stream: 1
            // + 3 + 0 + 1 = 5 items, in the order given.
            assertEquals(5, p.size());
            assertEquals("a.mp3", p.getUri(0));
            assertEquals("http://radio.example/live", p.getUri(1));
            assertEquals(TrackType.STREAM, p.getItem(1).type);
            assertEquals("Radio One", p.getItem(1).title);
            assertEquals(base + "/songs/two.mp3", p.getUri(2));
            assertEquals(TrackType.FILE, p.getItem(2).type);
            assertEquals("Song Two", p.getItem(2).title);
            assertEquals("http://files.example/three.mp3", p.getUri(3));
            assertEquals(TrackType.FILE, p.getItem(3).type);
            assertEquals("http://h/l", p.getUri(4));
        } finally {
            server.stop(0);
        }
    }

    // ---- cursor movement

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist p = playlist(3, RepeatMode.OFF);
        // Starting from -1, the first next lands on 0; without repeat both MANUAL and COMPLETED
        // answer false at the end and keep index 2, and previous stops at 0.
        assertEquals("true@0", next(p, AdvanceReason.MANUAL));
        assertEquals("true@1", next(p, AdvanceReason.COMPLETED));
        assertEquals("true@2", next(p, AdvanceReason.MANUAL));
        assertEquals("false@2", next(p, AdvanceReason.MANUAL));
        assertEquals("false@2", next(p, AdvanceReason.COMPLETED));
        assertEquals("true@1", previous(p));
        assertEquals("true@0", previous(p));
        assertEquals("false@0", previous(p));
    }

    @Test
    public void repeatOneTrackRepeatsOnlyCompletedTracks() {
        Playlist p = playlist(3, RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // A COMPLETED advance replays the same track, while MANUAL moves on; at the last track
        // MANUAL fails but COMPLETED still answers true, and previous from 0 does not wrap.
        assertEquals("true@1", next(p, AdvanceReason.COMPLETED));
        assertEquals("true@2", next(p, AdvanceReason.MANUAL));
        assertEquals("false@2", next(p, AdvanceReason.MANUAL));
        assertEquals("true@2", next(p, AdvanceReason.COMPLETED));
        p.setCurrentIndex(0);
        assertEquals("false@0", previous(p));
    }

    @Test
    public void repeatAllTracksWrapsBothWays() {
        Playlist p = playlist(3, RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // Both directions wrap: next from the last index goes to 0 for either reason, and previous
        // from 0 goes to the last.
        assertEquals("true@0", next(p, AdvanceReason.COMPLETED));
        assertEquals("true@2", previous(p));
        assertEquals("true@0", next(p, AdvanceReason.MANUAL));
    }

    @Test
    public void shuffledOrderIsFollowedAndSurvivesSaving() throws Exception {
        // Twenty tracks give 20! possible orders, so a shuffle matching 0..19, or two shuffles
        // agreeing, is vanishingly unlikely.
        int size = 20;
        Playlist p = playlist(size, RepeatMode.ALL_TRACKS);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> visited = new ArrayList<>();
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            assertTrue(p.next(AdvanceReason.MANUAL));
            visited.add(p.getCurrentIndex());
            sequential.add(i);
        }
        assertEquals(size, new HashSet<>(visited).size());
        assertNotEquals(sequential, visited);
        // One step past the last shuffled track wraps to the first under ALL_TRACKS; previous from
        // there walks the shuffled order backwards, to its last and then second-to-last entries.
        assertEquals("true@" + visited.get(0), next(p, AdvanceReason.MANUAL));
        assertEquals("true@" + visited.get(size - 1), previous(p));
        assertEquals("true@" + visited.get(size - 2), previous(p));

        // Loading keeps the shuffled order: from visited[4] the copy's next reaches visited[5],
        // not index 5.
        Playlist copy = saveAndLoad(p);
        assertTrue(copy.hasSameOrder(p));
        copy.setCurrentIndex(visited.get(4));
        assertEquals("true@" + visited.get(5), next(copy, AdvanceReason.MANUAL));

        copy.shuffle();
        assertFalse(copy.hasSameOrder(p));
        // Back in SEQUENTIAL mode next uses list order again, so index 4 leads to 5 whatever the
        // shuffled order was.
        p.shuffleMode = ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(4);
        assertEquals("true@5", next(p, AdvanceReason.MANUAL));
    }
}
