/*
 * When a request arrives, onHandleIntent reads the track, folder and sound type from the intent.
 * It then runs copyTrack, which calls open for the source stream, and passes the copied file to
 * register, whose MediaStore uri becomes the default for that type. The steps must run in that
 * order, because the MediaStore row points at the copied file's path. The service keeps no state
 * between requests, and each request ends with exactly one broadcast.
 */
package com.brirenex.lguduoanggrek;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (asset, local file
 * or http URL) into the public ringtone folder of that type, registers the copy in the MediaStore
 * and sets it as the default. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.brirenex.lguduoanggrek.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        // A null intent or a missing track or uri skips all work, and the request ends with the
        // ERROR broadcast.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        if (item != null && item.uri != null) {
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without the extra the type defaults to TYPE_RINGTONE; copyTrack and register both
            // key off this value.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                File file = copyTrack(item, folder, type);
                Uri uri = register(file, item, type);
                // register returns null when the MediaStore insert fails, and then the default is
                // left unchanged and ERROR is sent.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
            }
        }
        // Sent on every path, so the caller always gets one answer. A receiver's filter must list
        // CATEGORY_DEFAULT, or this intent will not match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR)
                        .addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the public folder for the sound type and returns the copy. */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Any type other than TYPE_ALARM or TYPE_NOTIFICATION, such as TYPE_RINGTONE, goes to the
        // Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Throws only when there is no folder, or when the path is not a directory and mkdirs
        // fails.
        if (dir == null || !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("No folder for " + directory);
        }
        String path = Uri.parse(item.uri).getPath();
        String name = path != null ? new File(path).getName() : "";
        File file = new File(dir, name.length() > 0 ? name : "ringtone");

        // The source is opened before the output file, so a failed open leaves any existing copy
        // untouched.
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** An asset under the playlist folder, an http(s) URL or a local file path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset uri is relative to the playlist folder: folder "songs" and uri "a.mp3" open
            // "songs/a.mp3". With no folder, the uri alone is used.
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        }
        // The lower-case copy is used only to test the scheme; the original uri is what gets
        // opened.
        String lower = item.uri.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // Only 2xx passes: 404 / 100 = 4 fails. A -1 response code gives 0 and also fails. The
            // connection is released before the throw.
            if (code / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        // A "file:" uri is reduced to its path; anything else is taken as a plain file path.
        return new FileInputStream(lower.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    /** Adds the copy to the audio MediaStore, flagged for the sound type; an older entry goes. */
    private Uri register(File file, AudioItem item, int type) {
        String name = file.getName();
        // Without a dot, lastIndexOf gives -1, so the whole name becomes the extension. The MIME
        // lookup then usually fails, and the fallback below applies.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // At most one of the three flags is true; a type outside these three sets none of them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Any row already registered for this path is deleted first, so setting the same file
        // again does not leave duplicate entries.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[] { file.getAbsolutePath() });
        return getContentResolver().insert(contentUri, values);
    }
}
