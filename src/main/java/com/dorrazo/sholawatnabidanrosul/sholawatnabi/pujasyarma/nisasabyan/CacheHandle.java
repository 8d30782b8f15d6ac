/*
 * An interface only, with no behaviour of its own. Every method's first argument, named filePath,
 * is the track's URI used as the key. The getters and setters each deal with the fields a
 * CacheItem holds: status, progress, the cached flag and the cached file's path.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Access to the audio cache, keyed by the track URI: the record of each track, its status and
 * the path of its cached file.
 */
public interface CacheHandle {
    /**
     * Told of every status change of a track.
     */
    interface StatusListener {
        void onStatusChanged(String filePath, CacheItem.CacheState state);
    }

    CacheItem getItem(String filePath);

    /**
     * Returns the folder that holds the cached files.
     */
    String getCacheDirPath();

    void setListener(StatusListener listener);

    void setProgress(String filePath, int progress);

    void setProgressStatus(String filePath, int progress, CacheItem.CacheState status);

    void setStatus(String filePath, CacheItem.CacheState status);

    /**
     * Stores filePath2 as the cached file of the track filePath.
     */
    void setFilePath(String filePath, String filePath2);

    void setCached(String filePath, boolean cached);

    /**
     * contains and isCached answer different questions, since a track can have a record without
     * its file having been downloaded.
     */
    boolean contains(String filePath);

    boolean isCached(String filePath);

    CacheItem.CacheState getStatus(String filePath);

    String getFilePath(String filePath);

    /**
     * Returns the file a download of the track is written to before it becomes its cached file.
     */
    String getTempPath(String filePath);

    /**
     * Returns the path in the cache folder that a download of the track is stored under.
     */
    String makeFilePath(String filePath);
}
