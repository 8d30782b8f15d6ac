/*
 * Copies a track's title, artist, album and year out of a prepared MediaMetadataRetriever into
 * immutable fields.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.media.MediaMetadataRetriever;

/**
 * A track's own metadata. A field is null when the track does not hold it.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    /**
     * Kept as the text the retriever returns, not parsed as a number.
     */
    public final String year;

    /** Reads the fields from a retriever that has its data source set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
