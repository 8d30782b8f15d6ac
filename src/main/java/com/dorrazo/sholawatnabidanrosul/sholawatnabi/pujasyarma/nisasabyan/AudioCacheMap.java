/*
 * Per-track cache records, keyed by the track's URI string even where the parameter is named
 * filePath. Any setter creates the record lazily; getters fall back to CacheItem.empty() for
 * unknown tracks. Status changes pass through one path that also tells the listener, while
 * progress, path and the cached flag change silently. The map flattens itself into a Parcel entry
 * by entry so the saver and loader services can carry it in an Intent.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache held in memory: a {@link CacheItem} for each track URI. It travels to
 * {@link AudioCacheSaver} and back from {@link AudioCacheLoader} as a Parcelable; the listener
 * does not travel with it.
 */
public class AudioCacheMap implements CacheHandle, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so AudioCacheSaver can walk the entries directly.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not written to the Parcel, so a map rebuilt from a Parcel starts with no listener.
     */
    private CacheHandle.StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the record of the track, made on first use, so any setter adds the track.
     */
    private CacheItem itemFor(String filePath) {
        CacheItem item = items.get(filePath);
        if (item == null) {
            item = new CacheItem();
            items.put(filePath, item);
        }
        return item;
    }

    /**
     * Only status changes are reported; setProgress, setFilePath and setCached change the record
     * with no callback.
     */
    private void changeStatus(String filePath, CacheItem.CacheState status) {
        itemFor(filePath).state = status;
        if (listener != null) {
            listener.onStatusChanged(filePath, status);
        }
    }

    @Override
    public CacheItem getItem(String filePath) {
        CacheItem item = items.get(filePath);
        // An unknown track gets CacheItem.empty() and is not added, so reads never grow the map,
        // unlike the setters.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The audio folder in the app's cache folder on external storage.
     */
    @Override
    public String getCacheDirPath() {
        // Built anew on each call from the external storage root; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheHandle.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String filePath, int progress) {
        itemFor(filePath).progress = progress;
    }

    @Override
    public void setProgressStatus(String filePath, int progress, CacheItem.CacheState status) {
        itemFor(filePath).progress = progress;
        changeStatus(filePath, status);
    }

    @Override
    public void setStatus(String filePath, CacheItem.CacheState status) {
        changeStatus(filePath, status);
    }

    @Override
    public void setFilePath(String filePath, String filePath2) {
        itemFor(filePath).filePath = filePath2;
    }

    @Override
    public void setCached(String filePath, boolean cached) {
        itemFor(filePath).cached = cached;
    }

    @Override
    public boolean contains(String filePath) {
        return items.containsKey(filePath);
    }

    @Override
    public boolean isCached(String filePath) {
        return getItem(filePath).cached;
    }

    @Override
    public CacheItem.CacheState getStatus(String filePath) {
        return getItem(filePath).state;
    }

    @Override
    public String getFilePath(String filePath) {
        return getItem(filePath).filePath;
    }

    @Override
    public String getTempPath(String filePath) {
        return getFilePath(filePath) + FileDownloader.TEMP_SUFFIX;
    }

    /**
     * The name is the URI's hash followed by its last path segment, so tracks of the same name
     * from different places get different files.
     */
    @Override
    public String makeFilePath(String filePath) {
        // Example: a URI ending in /music/song.mp3 gives the name "<hex of the URI's
        // hashCode>_song.mp3". A URI with no path segment falls back to "audio". Negative hashes
        // come out as eight hex digits of their two's complement, so no minus sign enters the
        // name.
        String name = Uri.parse(filePath).getLastPathSegment();
        return new File(getCacheDirPath(), Integer.toHexString(filePath.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first so createFromParcel knows how many records follow; the field order
        // here must match the reads in CREATOR exactly.
        out.writeInt(items.size());
        for (HashMap.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            // The cached flag travels as 1 or 0, and any non-zero value reads back as true.
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.filePath);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // itemFor adds the record under its key without going through changeStatus, so
                // unpacking sends no status events.
                CacheItem item = map.itemFor(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.filePath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
