/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist from string-array resources, and saving it back to a file. Each
 * job records its progress as a PlaylistStatus, both in a field and in private SharedPreferences,
 * so other components can query it through the static helpers. Results are announced by
 * broadcasts, and the loaded or expanded playlist is kept in a static field that getStore exposes.
 * A CANCEL intent is caught in onStartCommand on the main thread, so it can flag or cancel a job
 * that is already running on the worker thread.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260244_PlaylistManager extends IntentService {

    /**
     * Process-wide current playlist, shared with other components through getStore and setStore;
     * LOAD and EXPAND replace it, and SAVE writes whatever it holds.
     */
    private static Playlist playlist;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared here, so any later LOAD or
     * EXPAND handled by this same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The running tasks are kept in volatile fields so onStartCommand and onDestroy on the main
     * thread can cancel them while the worker thread uses them.
     */
    private volatile Playlist.PlaylistExpander expanderTask;
    private volatile Playlist.PlaylistFile fileTask;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio260244_PlaylistManager() {
        super(Audio260244_PlaylistManager.class.getSimpleName());
    }

    static Playlist getStore() {
        return playlist;
    }

    /**
     * Returns a playlist only when the file loads and is young enough, setting FRESH; otherwise it
     * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status. A cancelled load
     * changes no status. A timeThreshold of zero or less turns off the age check. With the default
     * of 86400000 ms (24 hours), a file modified 25 hours ago is STALE.
     */
    private Playlist loadPlaylist(String filename, long timeThreshold) {
        Playlist result = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load rather than its end.
                long currentTime = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    long age = currentTime - fileTask.lastModified;
                    // A negative age means lastModified lies in the future; that is also treated
                    // as stale.
                    if (timeThreshold > 0
                            && (age < 0
                            || age > timeThreshold))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        result = fileTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus stored, from the same preferences file and key, so any
     * component can query it without binding to the service. Returns UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences savedPreferences = c.getSharedPreferences(
                "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager",
                Context.MODE_PRIVATE);
        if (savedPreferences != null
                && savedPreferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(
                    savedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static void setStore(Playlist playlist) {
        Audio260244_PlaylistManager.playlist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null list, a null or
     * empty filename, or an IOException during the write all end at ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(list);
            if (fileTask == null)
                return;
            try {
                fileTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(
                        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(
                        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(broadcast);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is already stored when the broadcast sent
     * just after it is received and getStatus is called.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences savedPreferences = getSharedPreferences(
                "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager",
                Context.MODE_PRIVATE);
        if (savedPreferences != null) {
            SharedPreferences.Editor prefsUpdate = savedPreferences.edit();
            if (prefsUpdate != null) {
                prefsUpdate.putString("STATUS", status.name());
                prefsUpdate.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name and only the filename or playlist
     * ID that is not null; callers set the specific error status first.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent result = new Intent();
        result.setAction(
                "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(
                "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            result.putExtra(
                    "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
                    filename);
        if (playlistID != null)
            result.putExtra(
                    "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID",
                    playlistID);
        sendBroadcast(result);
    }

    /**
     * The three checks below read the stored status, so they reflect the last step recorded by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus result = getStatus(c);
        return result == PlaylistStatus.LOADING
                || result == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus result = getStatus(c);
        return result == PlaylistStatus.SAVING
                || result == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Unfinished tasks are cancelled when the service ends. A file task is marked cancelled only
     * when the status is not SAVING, so a write in progress is left to finish.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
                && fileTask != null
                && (fileTask.isRunning()
                    || fileTask.isPending()))
            fileTask.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        if ((expanderTask != null)
                && (expanderTask.isRunning()
                    || expanderTask.isPending()))
            expanderTask.cancel();
        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time. The action picks LOAD,
     * EXPAND or SAVE; CANCEL is a no-op here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long timeThreshold = intent.getLongExtra(
                        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, timeThreshold);
                    // A result is reported only when no cancel arrived and neither task was
                    // cancelled. Otherwise the load is reported as CANCELLED_LOADING.
                    if (!cancelled
                            && (fileTask == null
                                || !fileTask.isCancelled())
                            && (expanderTask == null
                                || !expanderTask.isCancelled()))
                        if (result != null) {
                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before sending, so receivers that
                                // call getStore see the new one.
                                playlist = result;
                                broadcast.putExtra(
                                        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // When no cancel came in but the result is null, the file was stale,
                            // missing or unreadable.
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(
                                    "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcast.putExtra(
                                    "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcast);
                        }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // This branch also broadcasts the error with a null filename when the extra
                    // was absent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // EXPAND builds a new playlist from the current one, using four string-array
                // resource IDs passed as extras, and can save the result afterwards.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a concurrent setStore
                // cannot swap the playlist during expansion.
                Playlist source = playlist;
                if (source != null) {
                    // The ID is saved before expanding so that error broadcasts can still name the
                    // source playlist.
                    String playlistID = source.id;
                    int filesResource = intent.getIntExtra(
                            "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResource = intent.getIntExtra(
                            "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResource = intent.getIntExtra(
                            "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResource = intent.getIntExtra(
                            "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra(
                            "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this check, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean SAVE_AFTER_EXPANDING = (!"".equals(filename) && intent.getBooleanExtra(
                            "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));
                    Playlist result;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        result = null;
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's ID and folder, and
                            // the metadata copied below carries over into the built playlist along
                            // with the expanded tracks.
                            expanderTask = new Playlist.PlaylistExpander(source.id, source.folder);
                            if (expanderTask != null) {
                                String[] files = resources.getStringArray(filesResource);
                                String[] titles = resources.getStringArray(titlesResource);
                                String[] descriptions = resources.getStringArray(descriptionsResource);
                                // All four arrays come from the resource IDs in the intent; expand
                                // receives them together, presumably matched by index.
                                String[] trackTypes = resources.getStringArray(trackTypesResource);
                                expanderTask.createdAt = source.createdAt;
                                expanderTask.version = source.version;
                                expanderTask.source = source.source;
                                expanderTask.description = source.description;
                                result = expanderTask
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();

                            } else
                                result = null;
                        } else
                            result = null;
                    } else
                        result = null;

                    // If the expander was cancelled, the expansion is
                    // treated as cancelled rather than expanded.
                    if (expanderTask != null
                            && expanderTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in LOAD, the static playlist is replaced before the broadcast is
                            // sent.
                            playlist = result;
                            broadcast.putExtra(
                                    "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID",
                                    result.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs only after EXPANDED has been broadcast, so listeners see
                        // EXPANDED first and then SAVED or an error from the save.
                        if (SAVE_AFTER_EXPANDING)
                            savePlaylist(result, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // SAVE writes the static playlist; if none is loaded, savePlaylist receives null
                // and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(
                        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME"));
            } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. This is how
     * CANCEL takes effect while a job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null
                && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // The flag is checked by the worker after loadPlaylist returns and before expansion
            // starts, and the task states are changed so a task already underway sees the cancel.
            cancelled = true;
            if (fileTask != null)
                fileTask.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            if (expanderTask != null)
                expanderTask.cancel();
            // stopSelf ends the service, so onDestroy also cancels tasks that are still running or
            // pending.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startID);
    }

}
