/*
 * Callback for one finished metadata lookup.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Gets, on the main thread, the metadata that {@link AssetInfoLoader} or {@link LocalMetadataTask}
 * read from a track: null when the track could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
