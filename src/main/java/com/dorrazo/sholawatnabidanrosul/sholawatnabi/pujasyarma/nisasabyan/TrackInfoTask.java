/*
 * Gives the screens one common AsyncTask base type for the different track-info lookups, so a
 * single field can hold whichever lookup is running and cancel it. The two nested interfaces are
 * callback shapes that the screens keep.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.os.AsyncTask;

/**
 * A screen's track-info lookup: {@link Downloader} for a live stream, {@link AssetInfoLoader} for
 * an asset and {@link LocalMetadataTask} for any other track. The screen keeps the running one
 * under this type so that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * A screen's own receiver of a lookup's stream data; the screens hand the lookups their fuller
     * {@link Downloader.AudioLoadListener} and {@link TrackInfoListener} instead.
     */
    public interface Listener {
        /**
         * Receives the stream's AudioTrack as a whole object.
         */
        void onTrackInfo(AudioTrack track);
    }

    /**
     * A screen's own receiver of a track's metadata, kept like {@link Listener}; the lookups take a
     * {@link TrackInfoListener}.
     */
    public interface MetadataListener {
        /**
         * Receives the four metadata values as separate strings.
         */
        void onMetadataLoaded(String title, String album, String artist, String year);
    }
}
