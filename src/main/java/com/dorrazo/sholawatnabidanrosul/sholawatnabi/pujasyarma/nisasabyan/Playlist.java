/*
 * Holds one playlist's tracks and a current index, and moves that index forward or back in
 * sequential or shuffled play order according to the repeat mode. PlaylistExpander gathers the
 * fields and tracks, optionally fetching remote M3U lists, and build copies them into a new
 * Playlist. PlaylistFile saves a Playlist as JSON and loads it back through an expander, restoring
 * the current index afterwards. Both jobs share Task's volatile state, where a cancel from another
 * thread wins over the job's own end state. The item list is fixed once built; only the index, the
 * modes, the shuffle order and the descriptive fields change.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current index, the order in which they play under
 * the shuffle and repeat modes, and the playlist's id, audio folder and descriptive fields.
 * Playlists are made by a {@link PlaylistExpander} and stored by a {@link PlaylistFile}.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: the user asked for it, or the current track finished playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Compared by isSamePlaylist; it is null when the expander's id was never set.
     */
    public final String id;
    /** The asset folder that asset uris are relative to; empty when they are full asset paths. */
    public final String folder;
    public String author;
    public String description;
    public long createdAt;
    public int version;
    public PlaylistSource source;
    /** The name of the activity class that shows this playlist. */
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state as last handed to this list by a screen. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by the constructor and never changed afterwards, which keeps the indexes stored
     * in order valid.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current item. A new list starts at 0, or at -1 when it is empty. setCurrentIndex
     * accepts any value unchecked, so getCurrentItem returns null for an index out of range.
     */
    private int currentIndex;
    /** The play order under SHUFFLE, a permutation of the item indexes; null until shuffled. */
    private int[] order;
    private static final Random random = new Random();

    private Playlist(PlaylistExpander from) {
        id = from.id;
        // A null folder becomes empty, so folder is never null.
        folder = from.folder != null ? from.folder : "";
        author = from.author;
        description = from.description;
        createdAt = from.createdAt;
        version = from.version;
        source = from.source;
        className = from.className;
        // Missing modes fall back to SEQUENTIAL and OFF, so next and previous never see a null
        // mode.
        shuffleMode = from.shuffleMode != null ? from.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = from.repeatMode != null ? from.repeatMode : RepeatMode.OFF;
        // Copies the expander's items, so later additions to the expander do not reach this list.
        items = new ArrayList<AudioItem>(from.items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns the item at the index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard makes isCurrentIndex(-1) false even when there is no current item.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // AudioItem.areSame decides what counts as the same track. The first match wins, so
            // later duplicates are never returned.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds an item whose uri is
            // null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the other list is the same playlist (same id), possibly another instance. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists whose ids are both null also count as the same playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when the other object is this very list. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** True when both lists play their items in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals is true for two nulls, so two lists that were never shuffled count as
        // having the same order. A shuffled and an unshuffled list never do.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Playlists are shared between the screens and the player without locking, so they are
     * compared and handed over on the main thread only.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are handed over on the main thread");
        }
    }

    /** Makes a new random play order that starts with the current item. */
    public void shuffle() {
        // Starts from the identity order 0..n-1.
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // A Fisher–Yates shuffle: each position, working from the end, swaps with a random
        // position at or before it, so every permutation is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // The current item is then swapped to the front, so playing on in this order starts from
        // it. With index -1 nothing matches and the order stays as shuffled. Example: n=3, current
        // 2, shuffled [1,2,0]; at i=1 it becomes [2,1,0].
        for (int i = 0; i < n; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * The place of the current item in the play order, or -1 with no current item. Under SHUFFLE
     * a list not yet shuffled is shuffled first.
     */
    private int position() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null) {
                shuffle();
            }
            for (int p = 0; p < order.length; p++) {
                if (order[p] == currentIndex) {
                    return p;
                }
            }
            // Reached when currentIndex is -1; the caller's +1 then starts at position 0.
            return -1;
        }
        // Under SEQUENTIAL the play order is the index order, so the position equals the index,
        // including -1.
        return currentIndex;
    }

    private int indexAt(int position) {
        // Under SHUFFLE this reads order, which position() has already created in both next and
        // previous before they call here.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next item in play order. A finished track is played again under ONE_TRACK.
     * After the last item the list starts over under ALL_TRACKS or when the user asked; a
     * finished last track under the other modes ends the list.
     *
     * @return false when the list has ended (or is empty) and the index did not move
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a finished track keeps its index and the method returns true, so the
        // caller replays it. A user skip moves on normally, and with no current item the list
        // falls through to start.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return true;
        }
        // From no current item the position is -1, so p is 0 and the first item in play order is
        // chosen.
        int p = position() + 1;
        if (p >= items.size()) {
            // Example with 3 items at position 2: COMPLETED under OFF returns false and keeps the
            // index, while MANUAL, or any reason under ALL_TRACKS, wraps to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            p = 0;
        }
        currentIndex = indexAt(p);
        return true;
    }

    /**
     * Moves to the previous item in play order; from the first item it goes to the last one under
     * ALL_TRACKS and stays otherwise.
     *
     * @return false when the index did not move
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // previous takes no reason, so under OFF or ONE_TRACK even a user request stays on the
        // first item. With no current item p is -2, which wraps only under ALL_TRACKS.
        int p = position() - 1;
        if (p < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            p = items.size() - 1;
        }
        currentIndex = indexAt(p);
        return true;
    }

    /** True when the track type array names a remote playlist, which has to be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array. files only bounds the loop, so a type listed past the last
        // file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The run state shared by the file and expander jobs; another thread may set CANCELLED. */
    abstract static class Task {
        public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Marked volatile so a cancel written by one thread is seen by the job's thread at its
         * next check.
         */
        public volatile TaskState state = TaskState.PENDING;

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean isFailed() {
            return state == TaskState.FAILED;
        }

        /** Ends the job as the given state, unless it was cancelled meanwhile. */
        void finish(TaskState end) {
            // Keeps a cancel that arrived while the job ran, so build and callers still see
            // CANCELLED rather than FINISHED or FAILED.
            if (state != TaskState.CANCELLED) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist from the track resource arrays, expanding each remote playlist entry
     * (an M3U list fetched over HTTP) into the tracks it lists.
     */
    public static class PlaylistExpander extends Task {
        /**
         * These public fields are copied into the Playlist by build, so set them before calling
         * it.
         */
        public String id;
        public String folder;
        public String author;
        public String description;
        public long createdAt;
        public int version;
        public PlaylistSource source;
        public String className;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /**
         * Private to the expander, but PlaylistFile.fromJson adds to it directly, as both are
         * nested in Playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /** For a screen, which sets the id and modes and then adds the tracks. */
        public PlaylistExpander(Context context) {
        }

        /** For expanding a copy of the playlist with this id and folder. */
        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Adds the tracks of the resource arrays as they are, without fetching anything. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // titles, descriptions and types are read at the same index i, so each must be at
            // least as long as files or this throws ArrayIndexOutOfBoundsException. State is not
            // touched here and stays PENDING, so build still returns a list.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, putting in place of each remote playlist entry the tracks its M3U list
         * names. A list that cannot be fetched fails the expansion, and {@link #build} then
         * returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Runs on the calling thread. fetch makes network reads, which Android refuses on the
            // main thread.
            state = TaskState.RUNNING;
            try {
                // Cancel is checked before each entry; once it is set, build returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.parse(types[i]);
                    if (type == AudioItem.Type.REMOTE_PLAYLIST) {
                        fetch(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
                finish(TaskState.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                // Tracks added before the failure stay in items, but build returns null for a
                // failed job.
                finish(TaskState.FAILED);
            }
            return this;
        }

        /** Reads an M3U list: lines not starting with '#' are track urls, titled by #EXTINF. */
        private void fetch(String listUrl, String description) throws IOException {
            // Kept as the base that relative track lines resolve against.
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                // Decoded as UTF-8, whatever charset the server declares.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                // Cancel is also checked per line, so a long list stops partway through.
                for (String line; (line = in.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        // Takes the text after the first comma, so '#EXTINF:180,Song' gives
                        // 'Song'.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        items.add(new AudioItem(title != null && title.length() > 0 ? title : line, uri,
                                description, AudioItem.Type.REMOTE_FILE));
                        // A title applies to the next track line only; a track with no #EXTINF
                        // before it is titled by its own line.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public void cancel() {
            state = TaskState.CANCELLED;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // Each call makes a new Playlist from the expander's current fields and items.
            return isFailed() || isCancelled() ? null : new Playlist(this);
        }
    }

    /** A playlist stored as JSON in the app's files folder. */
    public static class PlaylistFile extends Task {
        /** The stored file's last-modified time, set by {@link #load}. */
        public long lastModified;
        /**
         * Set by the constructor for write, or by load; null until one of those sets it.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A file that is not valid JSON leaves the job failed.
         *
         * @throws FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            state = TaskState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            InputStream in = new FileInputStream(file);
            try {
                lastModified = file.lastModified();
                // Reads the whole file into an array of its length. readFully throws EOFException,
                // an IOException, if the file proves shorter.
                byte[] data = new byte[(int) file.length()];
                new DataInputStream(in).readFully(data);
                playlist = fromJson(new JSONObject(new String(data, "UTF-8")));
                finish(TaskState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error is logged, not thrown. The caller learns of it only through
                // isFailed, and read still returns whatever playlist was held before the call.
                finish(TaskState.FAILED);
            } catch (IOException e) {
                // Other read errors mark the job failed and are still rethrown to the caller.
                finish(TaskState.FAILED);
                throw e;
            } finally {
                in.close();
            }
        }

        /** The playlist read by {@link #load}. */
        public Playlist read(Context context) {
            // The context is not used; the result is whatever the last successful load, or the
            // constructor, stored.
            return playlist;
        }

        /** Writes the playlist given to the constructor to the named file. */
        public void write(Context context, String fileName) throws IOException {
            state = TaskState.RUNNING;
            try {
                // The JSON is built before the file is opened, so a JSON error leaves any existing
                // file untouched.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                // Without MODE_APPEND, an existing file of that name is replaced.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                finish(TaskState.FINISHED);
            } catch (JSONException e) {
                finish(TaskState.FAILED);
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                finish(TaskState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description).put("type", item.type.name()));
            }
            // org.json drops a key whose value is null, so a null author or source is simply
            // absent, and load reads it back as null. The shuffle order, playerState and
            // lastModified are not stored, so a loaded SHUFFLE list gets a fresh order when it
            // first moves.
            return new JSONObject().put("id", p.id).put("folder", p.folder).put("author", p.author)
                    .put("description", p.description).put("createdAt", p.createdAt)
                    .put("version", p.version).put("source", p.source != null ? p.source.name() : null)
                    .put("className", p.className).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // optString with a null fallback gives null for a missing key, matching what toJson
            // leaves out.
            PlaylistExpander e = new PlaylistExpander(json.optString("id", null), json.optString("folder", null));
            e.author = json.optString("author", null);
            e.description = json.optString("description", null);
            e.createdAt = json.optLong("createdAt");
            e.version = json.optInt("version");
            e.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            e.className = json.optString("className", null);
            // shuffleMode, repeatMode, items, currentIndex and each item's uri and type are
            // required. A missing one throws JSONException, which load turns into a failed job.
            e.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            e.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                e.items.add(new AudioItem(item.optString("title", null), item.getString("uri"),
                        item.optString("description", null), AudioItem.Type.valueOf(item.getString("type"))));
            }
            Playlist p = new Playlist(e);
            // Set after construction because the constructor resets the index to 0 or -1. The
            // stored value is taken as it is, without comparing it to the item count.
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }
}
