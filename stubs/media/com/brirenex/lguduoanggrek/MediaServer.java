package com.brirenex.lguduoanggrek;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the media and streaming server the screens' playlists name
 * (http://localhost:8765); no part of the app. Serves the pages a test puts in, else the files of
 * a folder (stubs/media/files for StartScreen: the M3U playlist, the remote file and the live
 * stream's 7.html status page), 404 for the rest, each after delayMs, and counts the requests per
 * path.
 */
final class MediaServer implements AutoCloseable {
    static final String URL = "http://localhost:8765";
    final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    volatile long delayMs;
    private final HttpServer server;

    MediaServer() throws IOException {
        this(null);
    }

    /** folder: where paths that no page was put in for are looked up; null for none. */
    MediaServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String page = pages.get(path);
            File file = folder == null ? null : new File(folder, path);
            byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8)
                    : file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200,
                    body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
