package com.brirenex.lguduoanggrek;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file. A field is null when the file does not carry that tag.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
    public String genre;

    /** Reads the tags from a retriever whose data source is set; null when none is present. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (info.artist == null && info.album == null && info.year == null && info.genre == null) {
            return null;
        }
        return info;
    }
}
