/*
 * Runs each download request on the IntentService's single worker thread. The request is checked
 * for cancellation and an existing target, the HTTP status and content type are checked, and the
 * body is streamed to the target file. Each stage is reported as a local broadcast that echoes the
 * request's extras. Cancels are recorded in cancelTimes by onStartCommand, which runs on the main
 * thread, and the worker polls that map before starting and between buffer reads. The finally
 * block deletes a partial file whenever writing began but did not reach end of stream.
 */
package com.brirenex.lguduoanggrek;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR). The CANCEL action is taken in
 * onStartCommand, so it reaches a running download instead of waiting behind it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.brirenex.lguduoanggrek.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.brirenex.lguduoanggrek.FileDownloader.broadcast.";
    private static final String EXTRA = "com.brirenex.lguduoanggrek.extra.";
    // at most one PROGRESS broadcast in this many milliseconds
    private static final long PROGRESS_INTERVAL = 250;

    /** URI to the TIMESTAMP of its latest CANCEL; requests made at or before it are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, so every request for that uri
                // stamped up to now is cancelled. A later request with a newer stamp still runs.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // the cancel intent is queued too (and ignored there) so the service stops when idle
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP defaults to 0, so any cancel recorded for the uri cancels this
        // request.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE an existing file is reported as ERROR and left untouched, because
        // writing is still false.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(intent, "File already exists: " + toPath);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        // Set to true just before the output file is opened, so finally deletes only a file this
        // run may have created or truncated.
        boolean writing = false;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, including other 2xx codes, ends as ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup. A
            // missing header becomes "".
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType + " for " + fromUri);
                return;
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES may be -1.
            long total = connection.getContentLength();
            File folder = file.getParentFile();
            if (folder != null) {
                // The mkdirs result is ignored. If the folder cannot be made, FileOutputStream
                // throws an IOException, which is reported as ERROR.
                folder.mkdirs();
            }
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                // Starting at 0 makes the first chunk always send PROGRESS. After that, broadcasts
                // are at least 250 ms apart.
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, and break leaves count other than -1, so
                    // complete stays false and the file is deleted.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = create("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
                complete = count == -1;
            }
            if (complete) {
                Intent downloaded = create("DOWNLOADED", intent);
                downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                // The optional PendingIntent is passed on unchanged with DOWNLOADED.
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                if (autoplayIntent != null) {
                    downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
                }
                send(downloaded);
            } else {
                broadcast("CANCELLED", intent);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, for example the ClassCastException raised when
            // the uri opens a connection that is not HTTP.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (writing && !complete) {
                // no half-written file is left behind
                file.delete();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        // A cancel at 1500 stops requests stamped 1000 or 1500 but not one stamped 2000. A null
        // uri is never cancelled.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /** A broadcast carrying the request's AUDIO_CACHE_FILENAME, FROM_URI and TO_PATH. */
    private static Intent create(String name, Intent request) {
        // The request's extras are copied so listeners can match each broadcast to its request.
        // Absent extras stay null.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        send(create(name, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = create("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
