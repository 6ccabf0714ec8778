package com.brirenex.lguduoanggrek;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the SHOUTCAST v1 status page (/7.html on the stream's host and port) of a live stream
 * and reports it as an AudioResult. Run with execute(streamUrl).
 */
public class AudioLoader extends TrackInfoLoader<String, AudioResult> {

    /** Results arrive on the main thread: onError (if any) first, then onAudioLoaded. */
    public interface AudioLoadListener {
        /** result is AudioResult.empty() when the status could not be read. */
        void onAudioLoaded(AudioResult result);
        /** url is the requested stream url; code is one of the ERROR_ constants. */
        void onError(String url, int code);
    }

    /** The server has no status page (not HTTP 200, or the url is unusable). */
    public static final int ERROR_NO_STATUS_PAGE = -1;
    /** The network failed; worth trying again later. */
    public static final int ERROR_NETWORK = -2;
    /** The status page is not in the 7.html form. */
    public static final int ERROR_BAD_PAGE = -3;

    private static final int TIMEOUT_MS = 5000;
    // 7.html is one short line; anything longer (an audio stream, say) is not a status page
    private static final int MAX_PAGE_BYTES = 8192;

    private final AudioLoadListener listener;
    private String url;
    private int errorCode;

    public AudioLoader(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        url = urls.length > 0 ? urls[0] : null;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            String scheme = stream.getProtocol();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return fail(ERROR_NO_STATUS_PAGE);
            }
            URL status = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTCAST serves 7.html only to browsers; others get the audio stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_NO_STATUS_PAGE);
            }
            String page = readPage(connection.getInputStream());
            AudioResult result = page != null ? AudioResult.parse(page) : null;
            return result != null ? result : fail(ERROR_BAD_PAGE);
        } catch (MalformedURLException | IllegalArgumentException e) {
            return fail(ERROR_NO_STATUS_PAGE);
        } catch (IOException e) {
            return fail(ERROR_NETWORK);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onAudioLoaded(result);
    }

    private AudioResult fail(int code) {
        errorCode = code;
        return AudioResult.empty();
    }

    /** The page as UTF-8 text, or null when it is longer than MAX_PAGE_BYTES. */
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
