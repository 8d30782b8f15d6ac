/*
 * Snapshot of a stream server's status page. fromHtml strips the tags, reads six numbers and a
 * title, and gives null for anything else. empty() returns one shared blank instance with zero
 * counts and an empty title.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * What a live stream's Shoutcast-style {@code /7.html} status line tells about the stream. The
 * screens show it in their track-info dialog.
 */
public class AudioTrack {
    private static final AudioTrack EMPTY = new AudioTrack();

    public int currentListeners;
    /** 0 while the stream has no source (offline), anything else while it is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for "no stream data"; callers compare with it by identity.
     */
    public static AudioTrack empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page, whose body is the line
     * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
     * The song title is the rest of the line and may hold commas.
     *
     * @return the stream data, or null when the page holds no such line
     */
    public static AudioTrack fromHtml(String html) {
        // Example: "<body>3,1,10,100,2,128,Song, Part 2</body>" strips to one line, and the split
        // limit of 7 keeps "Song, Part 2" whole as values[6].
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, as on a page with no commas, gives null.
        if(values.length < 7) {
            return null;
        }
        AudioTrack track = new AudioTrack();
        try {
            track.currentListeners = Integer.parseInt(values[0].trim());
            track.status = Integer.parseInt(values[1].trim());
            track.peakListeners = Integer.parseInt(values[2].trim());
            track.maxListeners = Integer.parseInt(values[3].trim());
            track.uniqueListeners = Integer.parseInt(values[4].trim());
            track.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        track.songTitle = values[6].trim();
        return track;
    }
}
