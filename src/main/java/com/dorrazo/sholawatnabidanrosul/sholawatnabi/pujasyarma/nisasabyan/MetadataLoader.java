/*
 * doInBackground creates a retriever and lets the subclass's setDataSource point it at the source.
 * It then builds a TrackInfo from the retriever and always releases it. onPostExecute passes the
 * result, possibly null, to the listener.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's metadata with {@link MediaMetadataRetriever} from the source a subclass sets,
 * and hands it, or null when the track is no audio the retriever can read, to its listener.
 */
abstract class MetadataLoader<Source> extends TrackInfoTask<Source, TrackInfo> {
    private final TrackInfoListener listener;

    MetadataLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Sets the retriever's data source; throws when the track cannot be opened. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException;

    @Override
    protected TrackInfo doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            // TrackInfo is built before the finally releases the retriever, so it must read
            // everything it needs inside its constructor.
            return new TrackInfo(retriever);
        } catch (RuntimeException | IOException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
