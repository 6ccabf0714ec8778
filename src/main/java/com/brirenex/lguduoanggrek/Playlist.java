package com.brirenex.lguduoanggrek;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a cursor (the current index), repeat and shuffle modes and
 * a play order used while shuffling. Built by PlaylistBuilder, saved and loaded by PlaylistLoader.
 */
public class Playlist {

    private static final String TAG = "Playlist";
    private static final Random RANDOM = new Random();

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the cursor moves: a user skip, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String title;
    /** Asset sub-folder; an asset's path is folder + "/" + uri. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Play order while shuffling: order[position] is an item index. */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    /** The item at a display position, or null for an invalid index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** The cursor as a display position; -1 means no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** Index of this very item instance, else -1 (see indexOfUri for a lookup by uri). */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order (the shuffled order under SHUFFLE). With no
     * current track it goes to the first one. MANUAL ignores ONE_TRACK; COMPLETED under ONE_TRACK
     * keeps the same track. At the end of the order it wraps under ALL_TRACKS and otherwise stays.
     * Returns true when the cursor is on a track to play.
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * The reverse of next(MANUAL): at the start of the order it wraps under ALL_TRACKS and
     * otherwise stays. With no current track it goes to the first one.
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = n - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Makes a new random play order (Fisher-Yates). */
    public void shuffle() {
        int[] newOrder = order.clone();
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        order = newOrder;
    }

    /** True when both lists follow one play order, so the other need not be reshuffled. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && (this == other || Arrays.equals(order, other.order));
    }

    /** Same logical playlist: the same id, even when reloaded. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (this == other || id != null && id.equals(other.id));
    }

    /**
     * The same instance, or a playlist with the same id, the same item uris in order and the same
     * current track.
     */
    public boolean isEqual(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist that = (Playlist) other;
        if (!TextUtils.equals(id, that.id) || items.size() != that.items.size()
                || currentIndex != that.currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, that.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** True when some track is an M3U playlist that the manager service must expand. */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        Resources resources = ctx.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Hook called before a playlist is handed to the service; nothing needs doing. */
    public static void sync() {
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    /**
     * Collects tracks from parallel arrays, expanding M3U playlist entries, and builds the
     * Playlist. addTracks runs on a worker thread; cancel() may be called from any thread.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MS = 15000;

        /** The playlist key, e.g. "Audio550456/playlist_1"; it becomes Playlist.id. */
        public String name;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description;
        public String author;
        public String category;
        public String artwork;
        /** Asset folder; when null, build() takes the part of name before '/'. */
        public String folder;

        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /** For activities, which set name and the modes afterwards. The context is not kept. */
        public PlaylistBuilder(Context ctx) {
        }

        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /** Reads the four string arrays and adds their tracks. */
        public PlaylistBuilder addTracks(Context ctx, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = ctx.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds one item per file. A "playlist" entry is replaced by the entries of the M3U file at
         * its uri; an entry whose fetch fails is skipped. Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            AudioItem.TrackType.parse(at(types, i)));
                    if (!item.type.isExpandable()) {
                        items.add(item);
                        continue;
                    }
                    try {
                        List<AudioItem> entries = fetchM3u(item);
                        if (!cancelled) {
                            items.addAll(entries);
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Skipping playlist " + item.uri + ": " + e);
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Creates the playlist; with no tracks it still carries the id, modes and owner. */
        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = name;
            playlist.title = title;
            playlist.folder = folder;
            if (folder == null && name != null && name.indexOf('/') > 0) {
                playlist.folder = name.substring(0, name.indexOf('/'));
            }
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.ownerClassName = ownerClassName;
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** No tracks have been added yet. */
        public boolean isPending() {
            return !started;
        }

        /** Tracks are being added (and playlists fetched). */
        public boolean isRunning() {
            return running;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /**
         * Fetches an M3U file. "#EXTINF:duration,Title" gives the next entry's title, and a
         * negative duration marks a live stream. Relative entries resolve against the M3U URL.
         */
        private List<AudioItem> fetchM3u(AudioItem playlistItem) throws IOException {
            URL base = new URL(playlistItem.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<AudioItem> entries = new ArrayList<>();
                String entryTitle = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String duration = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        live = duration.trim().startsWith("-");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new AudioItem(new URL(base, line).toString(),
                                TextUtils.isEmpty(entryTitle) ? playlistItem.title : entryTitle,
                                playlistItem.description,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        entryTitle = null;
                        live = false;
                    }
                }
                return entries;
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in an app-private file, or loads one back. The main thread cancels
     * a load by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** Wall-clock milliseconds when the playlist was saved. */
        public long timestamp;

        private Playlist playlist;

        /** For loading. */
        public PlaylistLoader() {
        }

        /** For saving the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file. A missing file throws FileNotFoundException; unparsable
         * content ends in FAILED without throwing. Returns quietly once cancelled.
         */
        public void load(Context ctx, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try {
                Reader reader = new InputStreamReader(ctx.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        if (state == LoadState.CANCELLED) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Unreadable playlist file " + filename + ": " + e);
                state = LoadState.FAILED;
                return;
            }
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** The load ended in error without throwing. */
        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** The loaded playlist (the context is not needed). */
        public Playlist getPlaylist(Context ctx) {
            return playlist;
        }

        /** Writes the playlist and the current time to ctx.openFileOutput(filename). */
        public void save(Context ctx, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                Writer writer = new OutputStreamWriter(
                        ctx.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                timestamp = now;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                        string(itemJson, "description"),
                        AudioItem.TrackType.valueOf(itemJson.getString("type")));
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.category = string(json, "category");
            playlist.artwork = string(json, "artwork");
            playlist.ownerClassName = string(json, "ownerClassName");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            if (order.length() != items.size()) {
                throw new JSONException("play order does not match the items");
            }
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
                if (playlist.order[i] < 0 || playlist.order[i] >= items.size()) {
                    throw new JSONException("play order entry out of range");
                }
            }
            return playlist;
        }

        /** A string member, or null when it is absent (JSONObject.put drops null values). */
        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
