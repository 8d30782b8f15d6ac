/*
 * Metadata loader for tracks packed in the app's assets; it points the retriever at the asset's
 * slice of the package file, and MetadataLoader does the rest.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's metadata from the descriptor it is given, and closes that descriptor.
 */
public class AssetInfoLoader extends MetadataLoader<AssetFileDescriptor> {

    public AssetInfoLoader(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        try {
            // The offset and length are needed because the descriptor covers the whole package
            // file; the finally closes it even when setDataSource throws.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
