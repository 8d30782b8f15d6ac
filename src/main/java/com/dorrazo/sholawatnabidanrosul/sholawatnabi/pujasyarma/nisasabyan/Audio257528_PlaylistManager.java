/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with onHandleIntent picking the work by intent action. Each step records a PlaylistStatus both
 * in the volatile status field and under the "STATUS" key of a private shared-preferences file, so
 * other components can poll it through readStatus and the isLoading, isSaving and isExpanding
 * helpers. Each outcome is also sent as a broadcast carrying the filename, the playlist id or the
 * status name. A successful load or expand replaces the static current playlist, and expand and
 * save both read that playlist, so they need a prior load or a setCurrentPlaylist call. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the volatile fields so
 * that a handler already running sees them.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists, keeps the current playlist in memory
 * and records the status of its operations in the shared preferences.
 */
public class Audio257528_PlaylistManager extends IntentService {

    /**
     * onHandleIntent compares the incoming action with these strings using equals, so a sender
     * must use exactly these values.
     */
    private static final String ACTION_LOAD = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.action.CANCEL";

    /**
     * Keys for intent extras; EXTRA_STATUS carries a PlaylistStatus name() in the broadcasts this
     * class sends.
     */
    private static final String EXTRA_FILENAME = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Outgoing broadcast actions; every broadcast built here also adds Intent.CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.ERROR";

    // Cached reference to the current playlist
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and save, and read from the main thread by onDestroy and
     * onStartCommand, so these fields are volatile to make worker-thread writes visible there.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand and never cleared in this class, so once this instance has seen a
     * cancel, every later load it handles reports CANCELLED_LOADING and every later expand reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value passed to updateStatus; broadcastError and the not-loaded broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio257528_PlaylistManager() {
        super("Audio257528_PlaylistManager");
    }

    /**
     * Gets the current playlist from memory. Does not attempt to load or expand the playlists.
     *
     * @return the currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        // Not synchronized; the worker thread writes this static in onHandleIntent while other
        // threads may read it.
        return currentPlaylist;
    }

    /**
     * Sets the in-memory playlist.
     *
     * @param playlist the currently loaded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio257528_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Determines the current operations status of the PlaylistManager
     *
     * @param context The context whose shared preferences hold the status
     * @return the current status (retrieved from the shared preferences)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one updateStatus writes to, or the status is
        // never found.
        SharedPreferences settings = context.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // updateStatus stores status.name(), so its values round-trip; any other stored string
            // makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller that checks
        // either one sees an expand in progress.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. The status
     * records which case applied, except cancelled, which leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Stored in the field before load starts, so a cancel arriving from onStartCommand or
        // onDestroy can mark this same task as cancelled.
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // Taken before the load, so the file's age is measured from when loading started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled load sets no status here, so the LOADING value written by the caller
                // stays until onHandleIntent records CANCELLED_LOADING.
                if (!(storage.isCancelled() || storage.isFailed())) {
                    long lastModifiedAge = now - storage.lastModified;
                    // Example: with maxAge 86400000 and a file last modified 90000000 ms earlier,
                    // the age exceeds the limit, so the result is STALE and null is returned; a
                    // modification time in the future gives a negative age and is also stale; a
                    // maxAge of zero or less turns the age check off.
                    if (maxAge > 0 && (lastModifiedAge < 0 || lastModifiedAge > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and readStatus called by a receiver sees it.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel any active expanding/loading/saving tasks
        if (this.status != PlaylistStatus.SAVING
                && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // default: one day
                Playlist result = null;
                // A missing or empty filename skips loading and reports ERROR_LOADING; the error
                // broadcast carries the filename extra only when the filename is not null.
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, and a cancelled expander
                    // left over from an earlier expand in this instance also makes the load report
                    // CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled())
                                  || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            if (result != null) {
                                // Set this as the current playlist
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist get the new playlist.
                                Audio257528_PlaylistManager.currentPlaylist = result;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast); // Notify currently running Activities
                            }
                        } else {
                            // The broadcast carries the status that loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast); // Notify currently running Activities
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist from the given resource arrays
                // If successful update the current playlist
                final Playlist current = Audio257528_PlaylistManager.currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;

                    // All four resource ids must be supplied, because a missing extra gives 0 and
                    // getStringArray raises Resources.NotFoundException for it.
                    final int res_id_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int res_id_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int res_id_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int res_id_tracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveOnExpand = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist result = null;
                    // A cancel received before this point skips the expansion entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Expand the playlist items from the resource arrays
                            expander = new Playlist.PlaylistExpander(current.id, current.folder);
                            if (expander != null) {
                                final String[] files = r.getStringArray(res_id_files);
                                final String[] titles = r.getStringArray(res_id_titles);
                                final String[] descriptions = r.getStringArray(res_id_descriptions);
                                final String[] trackTypes = r.getStringArray(res_id_tracktypes);

                                // Pass the playlist settings on to the expander
                                expander.author = current.author;
                                expander.description = current.description;
                                expander.createdAt = current.createdAt;
                                expander.version = current.version;

                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expand never
                    // replaces the current playlist, even when a result was built.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio257528_PlaylistManager.currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            sendBroadcast(broadcast); // Notify currently running Activities
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveOnExpand) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio257528_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a handler that is already running on the worker thread; super still queues the cancel
        // intent, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any task
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Attempt to save the playlist to local storage
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistFile(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast); // Notify currently running Activities
                // Returns here so that a successful save skips the error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid input or when write throws IOException.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so the broadcast reports the status the caller set just before
        // calling this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast); // Notify currently running Activities
    }
}
