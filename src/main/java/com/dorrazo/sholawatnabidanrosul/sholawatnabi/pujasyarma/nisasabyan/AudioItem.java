/*
 * Parcelable track record with four fixed fields from the playlist definition and three metadata
 * fields that readers fill in later. Its Type decides how AudioService opens the track (from the
 * assets or by URI), whether it counts as streaming and whether it may be cached. The Parcel write
 * order must match the Creator's read order.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: its title, uri, description and type. Artist, album and year are
 * filled in by whoever reads the track's metadata.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track. In the track_types resource arrays each kind is written as its name in
     * lower case ("asset", "local_file", "remote_file", "live_stream", "remote_playlist").
     */
    public enum Type {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads a type name as the resource arrays write it. */
        public static Type parse(String name) {
            // Example: " Local_File " trims and upper-cases to LOCAL_FILE. Locale.US keeps the
            // upper-casing the same whatever the device locale. An unknown name throws
            // IllegalArgumentException, and a null name throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public final String title;
    public final String uri;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no real track. */
    public static AudioItem empty() {
        // Every result of empty() has empty strings and REMOTE_FILE, so areSame finds any two of
        // them the same.
        return new AudioItem("", "", "", Type.REMOTE_FILE);
    }

    /** True when both are given and name the same track (title, uri and type). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Description, artist, album and year are ignored, so a copy with filled-in metadata still
        // matches the plain one. A null on either side gives false, even when both are null.
        return a != null && b != null && a.type == b.type
                && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for tracks that are played from the network, whose uri is worth showing. */
    public boolean isRemote() {
        // REMOTE_PLAYLIST counts as neither remote nor cacheable, and LIVE_STREAM is remote but
        // not cacheable.
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    /** True for tracks that can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE_FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        // The type travels by name and comes back through valueOf. Artist, album and year may
        // still be null here.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
