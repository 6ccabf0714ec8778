/*
 * Robolectric tests drive the cache map, the cache saver and loader, the file downloader and the
 * cache service's download call. setUp registers local-broadcast receivers for all three service
 * prefixes, and they append every intent to one shared list in arrival order. actions() idles the
 * main looper before reading that list and reduces each action to its last word. A loopback HTTP
 * server on a free port serves the AUDIO bytes, or a small HTML page for paths ending in ".html",
 * and it records the Accept header of the last request.
 */
package com.brirenex.lguduoanggrek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cache map's LRU eviction, the saver/loader round trip and the file downloader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the extra keys that the services read and echo back in their broadcasts.
     */
    private static final String EXTRA = "com.brirenex.lguduoanggrek.extra.";
    private static final byte[] AUDIO = new byte[40000];

    /**
     * Filled in delivery order; the tests index into it, so it is cleared between phases.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;
    private HttpServer server;
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Points the cache map at the application's cache directory; the expected item path
        // "audio/song.mp3" in savedCacheLoadsBack is built from the same directory.
        AudioCacheMap.setCacheDir(context);
        for (String prefix : new String[]{"FileDownloader", "AudioCacheSaver", "AudioCacheLoader"}) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR",
                    "SAVED", "LOADED", "FILE_NOT_FOUND"}) {
                // Builds actions of the form "<package>.<prefix>.broadcast.<NAME>", for example
                // "...FileDownloader.broadcast.DOWNLOADED".
                filter.addAction("com.brirenex.lguduoanggrek." + prefix + ".broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    received.add(intent);
                }
            }, filter);
        }
        // Port 0 lets the system pick a free port, which the tests read back through
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing the length sends a fixed Content-Length for both the audio and the HTML
            // bodies.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The broadcast actions received so far, without their common prefix. */
    private List<String> actions() {
        // Local broadcasts are delivered through the main looper, so without idling the list could
        // still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private File newFile(String name) throws Exception {
        // Writes one byte, so exists() shows whether eviction really deleted the file.
        return Files.write(new File(context.getCacheDir(), name).toPath(), new byte[]{1}).toFile();
    }

    @Test
    public void evictionDeletesTheEldestFileAndReportsIt() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each eviction as "uri|path|ok".
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + "|" + path + "|" + ok));
        File a = newFile("a.mp3");
        File b = newFile("b.mp3");
        map.setPath("http://x/a.mp3", a.getPath());
        map.setPath("http://x/b.mp3", b.getPath());
        map.getItem("http://x/a.mp3"); // a becomes the most recently used
        // The third entry exceeds the capacity of 2. After the getItem touch, b is the eldest, so
        // b is evicted and a is kept.
        map.setStatus("http://x/c.mp3", CacheItem.CacheState.QUEUED);

        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals("[http://x/b.mp3|" + b.getPath() + "|true]", deleted.toString());
        assertFalse(map.contains("http://x/b.mp3"));
        // An evicted uri reads back as NONE, the same as one never added.
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("http://x/b.mp3"));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String uri = "http://x/song.mp3?id=1";
        String path = map.createItemPath(uri);
        map.setPath(uri, path);
        map.setCached(uri, true);
        map.setValueAndStatus(uri, 1234, CacheItem.CacheState.DOWNLOADED);
        // Registers the map under the file name that the saver's FILENAME extra refers to.
        AudioCacheService.putCache("test_cache.dat", map);

        Intent save = new Intent(context, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "test_cache.dat");
        AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get();
        // Notification id 7; the assertion checks that the saver entered the foreground.
        AudioCacheSaver.showNotification(saver, 7);
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        saver.onHandleIntent(save);
        // Drops the registered map, so the load must build a new one, which the assertNotSame
        // check confirms.
        AudioCacheService.putCache("test_cache.dat", null);

        Intent load = new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "test_cache.dat");
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        // A missing file with MERGE_AND_DELETE must answer FILE_NOT_FOUND and echo the flag back.
        Intent missing = new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "none.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, missing).create().get().onHandleIntent(missing);

        // One broadcast per call, in call order: save, load, then the missing file.
        assertEquals("[SAVED, LOADED, FILE_NOT_FOUND]", actions().toString());
        assertEquals("test_cache.dat", received.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(received.get(2).getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        AudioCacheMap loaded = AudioCacheService.getCache("test_cache.dat");
        assertNotSame(map, loaded);
        CacheItem item = loaded.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The stored file name drops the query: "song.mp3?id=1" becomes "song.mp3".
        assertEquals("song.mp3", item.fileName);
        assertEquals(1234, item.value);
        assertEquals(path, loaded.getItemPath(uri));
        assertEquals(new File(context.getCacheDir(), "audio/song.mp3").getPath(), loaded.getItemPath(item.fileName));
    }

    private Intent download(String name, String toPath) {
        ArrayList<String> unacceptable = new ArrayList<>();
        // A response of this type must be rejected; the HTML case below relies on it.
        unacceptable.add("text/html");
        return new Intent(context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name)
                .putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putExtra(EXTRA + "TIMESTAMP", 100L)
                .putExtra(EXTRA + "OVERWRITE", false)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
    }

    @Test
    public void downloaderSavesAudioAndRejectsHtml() throws Exception {
        File target = new File(context.getCacheDir(), "audio/track.mp3");
        Intent request = download("track.mp3", target.getPath());
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        downloader.onHandleIntent(request);
        // The downloader sends the ACCEPT_HEADER extra unchanged.
        assertEquals("audio/*", acceptHeader);
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
        String actions = actions().toString();
        // The number of PROGRESS broadcasts is not fixed, so only the first and last actions are
        // checked.
        assertTrue(actions, actions.startsWith("[DOWNLOADING") && actions.endsWith("DOWNLOADED]"));
        Intent done = received.get(received.size() - 1);
        assertEquals(target.getPath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("audio_cache.dat", done.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        received.clear();
        File page = new File(context.getCacheDir(), "audio/page.html");
        Intent html = download("page.html", page.getPath());
        downloader.onHandleIntent(html);
        assertEquals("[DOWNLOADING, ERROR]", actions().toString());
        assertTrue(received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // A rejected download leaves no file at the target path.
        assertFalse(page.exists());
        received.clear();
        Intent cancel = new Intent("com.brirenex.lguduoanggrek.FileDownloader.action.CANCEL", null,
                context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", html.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TIMESTAMP", 200L);
        // The cancel names the same uri with timestamp 200, later than the request's 100. Handling
        // that request afterwards yields only CANCELLED, with no DOWNLOADING.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(html);
        assertEquals("[CANCELLED]", actions().toString());
    }

    @Test
    public void downloadShowsItsNotificationOnlyWhileItRuns() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        // A static flag, restored in finally so that later tests still run with the cache enabled.
        CachePreferences.cacheEnabled = false;
        try {
            assertFalse(service.download(uri, false, false, null));
        } finally {
            CachePreferences.cacheEnabled = true;
        }
        // A refused download shows no notification.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        assertTrue(service.download(uri, false, false, null));
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // The FileDownloader intent started by download() is run here by hand.
        Intent request = shadowOf((Application) context).getNextStartedService();
        Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
        assertTrue(actions().contains("DOWNLOADED"));
        // Once the DOWNLOADED broadcast has been delivered, the download notification is gone.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        assertTrue(service.download(uri, false, false, null));   // already in the cache
        // The call succeeds without starting anything, so no notification appears.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }
}
