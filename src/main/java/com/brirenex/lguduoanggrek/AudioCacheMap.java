package com.brirenex.lguduoanggrek;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded map of track URI to CacheItem, least recently used first. When it grows past its
 * capacity the eldest entry is dropped, its file deleted and the deletion reported to the
 * DeleteListener. All methods are synchronized: the map is used from the main thread and from
 * worker threads. It is saved and loaded with Java serialization; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Placeholder map, compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder that new cache files go into; set from a Context by AudioCacheService. */
    private static volatile String cacheDir = "";

    /** Told when the file of an evicted entry has been deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String fromUri, String filePath, boolean deleted);
    }

    public transient DeleteListener deleteListener;
    public transient CacheDownloadHolder.StatusListener statusListener;

    private final int capacity;
    // access order: every get moves the entry to the end, so the first entry is the eldest
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Uses the "audio" folder in the app's cache directory for new cache files. */
    static void setCacheDir(Context context) {
        cacheDir = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    /** Reads a map saved by write from the app-private file; FileNotFoundException when missing. */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        try (InputStream in = context.openFileInput(filename);
             ObjectInputStream objects = new ObjectInputStream(in)) {
            return (AudioCacheMap) objects.readObject();
        }
    }

    /** Saves this map (without listeners) to the app-private file. */
    void write(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
             ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(this);
        }
    }

    // holds the lock while serializing so no other thread changes the entries meanwhile
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    public String getCachePath() {
        return cacheDir;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** The entry for the URI, or the shared CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Creates the entry when missing and tells the status listener. */
    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    public void setValueAndStatus(String uri, int value, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.value = value;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    public synchronized void setValue(String uri, int value) {
        obtain(uri).value = value;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    /**
     * The full path of the URI's file ("" when it has none). An argument that is not a key and
     * has no '/' is taken as a bare file name (CacheItem.fileName) in the cache folder.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fullPath;
        }
        if (key == null || key.length() == 0 || key.indexOf('/') >= 0) {
            return "";
        }
        return getCachePath() + "/" + key;
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        item.fullPath = path != null ? path : "";
        item.fileName = new File(item.fullPath).getName();
    }

    /** The file name part of the URI's path, or "". */
    public synchronized String getItemName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * A path in the cache folder named after the last segment of the URI, numbered when that
     * name is taken on disk or by another entry.
     */
    public synchronized String createItemPath(String uri) {
        String name = uri != null ? uri : "";
        int end = name.length();
        for (char c : new char[]{'?', '#'}) {
            int index = name.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        String path = getCachePath() + "/" + name;
        for (int i = 1; isTaken(path, uri); i++) {
            path = getCachePath() + "/" + i + "_" + name;
        }
        return path;
    }

    private boolean isTaken(String path, String uri) {
        if (new File(path).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().fullPath) && !entry.getKey().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /** Copies the other map's entries into this one; they replace entries with the same key. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
            evict();
        }
    }

    // the caller holds the lock
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict();
        }
        return item;
    }

    // drops the eldest entries beyond capacity and deletes their files; the caller holds the lock
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String path = eldest.getValue().fullPath;
            File file = new File(path);
            if (path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, deleted);
                }
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        CacheDownloadHolder.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
