package com.brirenex.lguduoanggrek;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, a remote
 * file URL or a live stream URL, and also serves as the cache key.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; read from the "<Screen>_track_types" string arrays. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An M3U playlist URL that the builder replaces by its entries. */
        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /** "asset", "file", "stream" or "playlist", any case; anything else is FILE. */
        public static TrackType parse(String token) {
            if (token != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(token.trim())) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared placeholder item; callers compare it by identity. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe isSameAs. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** Same track: the same instance or the same (non-null) uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && (this == other || uri != null && uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that may be cached or downloaded. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** The uri is a web URL worth appending to shared text; never true for assets. */
    public boolean hasShareableUri() {
        if (isAsset() || uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = typeName != null ? TrackType.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
