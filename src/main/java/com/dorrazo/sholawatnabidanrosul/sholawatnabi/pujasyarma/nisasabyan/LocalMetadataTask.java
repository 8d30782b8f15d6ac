/*
 * Supplies MetadataLoader with a source taken straight from a string, so this loader reads tags
 * from that path or address on the loader's background thread.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track that is neither an asset nor a live stream (a file path or a
 * remote file's address).
 */
public class LocalMetadataTask extends MetadataLoader<String> {

    public LocalMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // This form takes file paths as well as http addresses.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
