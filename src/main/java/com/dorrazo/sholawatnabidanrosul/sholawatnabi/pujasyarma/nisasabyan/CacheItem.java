/*
 * A mutable record whose public fields are read and written directly; a new one is in state NONE,
 * not cached, with progress 0.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * The cache record of one track, kept by {@link AudioCacheMap} under the track's URI.
 */
public class CacheItem {
    /**
     * Where a track stands in the cache and in playback. The names travel in broadcasts and in
     * the cache index file.
     */
    public enum CacheState {
        /**
         * Download states and playback states share one enum, so a single field follows a track
         * through both.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True once the track's file was downloaded into the cache.
     */
    public boolean cached;
    public String filePath = "";
    public int progress;

    /**
     * Returns a new record of a track the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
