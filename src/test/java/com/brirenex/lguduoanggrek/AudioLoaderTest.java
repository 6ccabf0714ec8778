/*
 * Checks that AudioLoader fetches and parses a SHOUTCAST status page, and how it reports failures.
 * Before each test, a local HTTP server answers /7.html with whatever status and body the fields
 * hold at that moment. load sets those fields, runs the loader on a /stream URL and pumps the main
 * looper until the listener has a result. Recorder notes the order of the callbacks, so the
 * failure test can check that onError comes before the empty result.
 */
package com.brirenex.lguduoanggrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioLoader against a local stand-in for a SHOUTCAST v1 server that serves /7.html.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioLoaderTest {

    private HttpServer server;
    private String streamUrl;
    /**
     * The server's handler thread reads these fields and writes userAgent while the test thread
     * runs. volatile makes each write visible across the two threads.
     */
    private volatile int httpStatus;
    private volatile String page;
    private volatile String userAgent;

    /** Records the callbacks in the order they arrive. */
    private static class Recorder implements AudioLoader.AudioLoadListener {
        AudioResult result;
        String errorUrl;
        int errorCode;
        boolean errorFirst;

        @Override
        public void onAudioLoaded(AudioResult result) {
            this.result = result;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
            // This is true only if no result was delivered before the error, so it records the
            // callback order.
            errorFirst = result == null;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port. A backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The header is captured so that goodPageIsParsed can check what the loader sends.
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(httpStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The server answers only /7.html. The results the tests expect therefore come from the
        // loader requesting that path on the stream's host and port.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the loader and idles the main looper until the result arrives (10 s at most). */
    private Recorder load(int status, String body) throws InterruptedException {
        httpStatus = status;
        page = body;
        Recorder recorder = new Recorder();
        new AudioLoader(recorder).execute(streamUrl);
        long deadline = System.currentTimeMillis() + 10000;
        // The loop polls until a result arrives or 10 s pass. idle() runs callbacks posted to the
        // main looper, and the sleep gives the background thread time to work.
        while (recorder.result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An error alone does not end the loop. The failure cases pass only because the empty
        // result also arrives.
        assertNotNull("listener was not called", recorder.result);
        return recorder;
    }

    @Test
    public void goodPageIsParsed() throws Exception {
        Recorder r = load(200,
                "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");
        assertNull(r.errorUrl);
        assertEquals(0, r.errorCode);
        AudioResult result = r.result;
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Part 2", result.getSongTitle());
        assertTrue(userAgent.startsWith("Mozilla/5.0"));
    }

    @Test
    public void failuresReportTheStreamUrlAndDeliverEmpty() throws Exception {
        Recorder missing = load(404, "not found");
        assertEquals(streamUrl, missing.errorUrl);
        // A 404 page is reported with code -1, and a 200 page that does not parse is reported with
        // -3.
        assertEquals(-1, missing.errorCode);
        assertTrue(missing.errorFirst);
        // assertSame requires the one shared empty instance, not an equal copy.
        assertSame(AudioResult.empty(), missing.result);

        Recorder garbage = load(200, "<html><body>this is not a status page</body></html>");
        assertEquals(streamUrl, garbage.errorUrl);
        assertEquals(-3, garbage.errorCode);
        assertTrue(garbage.errorFirst);
        assertSame(AudioResult.empty(), garbage.result);
        assertEquals("", garbage.result.getSongTitle());
    }
}
