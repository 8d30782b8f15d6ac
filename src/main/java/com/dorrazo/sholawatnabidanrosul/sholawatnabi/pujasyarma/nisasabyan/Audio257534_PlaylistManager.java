package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Aggregates and manages asynchronous tasks associated with playlist objects.
 */

public class Audio257534_PlaylistManager extends IntentService {

    // static fields
    private static Playlist currentPlaylist;

    // local fields for asynchronous execution
    private volatile Playlist.PlaylistFile  storage;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean                cancelled;
    /**
     * This starts as UNKNOWN for each new instance, while the status saved in preferences keeps
     * the last value written.
     */
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;

    public Audio257534_PlaylistManager () {
        super("Audio257534_PlaylistManager");
    }

    // preference file keys
    private static final String PREFS_FILE =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager";
    /**
     * The value is PlaylistStatus.name() and is read back with valueOf, so it must still match an
     * enum constant name.
     */
    private static final String PREFS_STATUS = "STATUS";

    //***********************************************************************************************
    //
    //  Constants
    //
    //***********************************************************************************************

    // intent actions
    static final String ACTION_LOAD_PLAYLIST =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE_PLAYLIST =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND_PLAYLIST =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.action.CANCEL";

    // broadcasts
    static final String BROADCAST_PLAYLIST_LOADED =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_ERROR =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.ERROR";

    // extra keys
    static final String EXTRA_STATUS =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //***********************************************************************************************
    //
    //  Static methods
    //
    //***********************************************************************************************

    /**
     * Gets the current playlist.
     *
     * @return  Playlist object
     */
    static Playlist getPlaylist() {
        // This is static so the playlist outlives the service instance. A successful load or
        // expand replaces it.
        return Audio257534_PlaylistManager.currentPlaylist;
    }

    /**
     * Gets the status of the manager saved in shared preferences.
     *
     * @param context   context wrapper
     * @return          status instance
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been saved yet. valueOf throws IllegalArgumentException
        // for a stored name that is not a constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the playlist that may be subsequently retrieved using {@link #getPlaylist()}.
     *
     * @param playlist  playlist object
     */
    static void setPlaylist(Playlist playlist) {
        Audio257534_PlaylistManager.currentPlaylist = playlist;
    }

    //***********************************************************************************************
    //
    //  Private methods
    //
    //***********************************************************************************************

    /**
     * Loads and returns a playlist from the specified file.
     *
     * @param filename      filename of saved playlist
     * @param maxAgeMillis  if greater than zero, ignores the saved file if current time minus the
     *                      save time of the file, in milliseconds, is greater than this value
     * @return  playlist object or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // get current time

                long currentTimeMillis = System.currentTimeMillis();

                // load the playlist

                storage.load(this, filename);

                // if loading was neither cancelled nor failed, create a playlist

                if (!storage.isCancelled() &&
                    !storage.isFailed()) {

                    // if last playlist save time too old, set status to stale

                    long age = currentTimeMillis - storage.lastModified;
                    // A maxAgeMillis of zero or less disables the age check. A negative age means
                    // the save time is in the future, and it also counts as stale. For example,
                    // with the one-day default of 86400000 ms, a file saved 90000000 ms ago is
                    // STALE.
                    if (maxAgeMillis > 0L &&
                        (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }

                    // else load the playlist and update status

                    else {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            // file not found also not an error

            catch (FileNotFoundException exception) {
                // NOT_FOUND is kept apart from ERROR_LOADING so receivers can tell a missing file
                // from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            // log all other exceptions

            catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the specified playlist.
     *
     * @param playlist  playlist object
     * @param filename  the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {

            // update status

            setStatus(PlaylistStatus.SAVING);

            // serialize and save the playlist

            storage = new Playlist.PlaylistFile(playlist);

            if (storage !=  null) {
                try {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast that the playlist has been saved

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);

                    // return

                    return;
                }

                // log the exception

                catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        // broadcast error

        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError puts the current status field into the intent, so setStatus must come
        // first.
        broadcastError(filename, null);
    }

    /**
     * Updates the status and writes to shared preferences.
     *
     * @param newStatus     new playlist status
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The same file and mode that getSavedStatus reads.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a playlist error.
     *
     * @param filename      name of associated file or null
     * @param playlistId    {@link Playlist#id} of associated playlist or null
     */
    private void broadcastError(String filename, String playlistId) {

        // build broadcast intent

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which operation failed or was cancelled.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcast it

        sendBroadcast(broadcast);
    }

    /**
     * Returns true if the saved status is {@link PlaylistStatus#EXPANDING}.
     *
     * @param context   context wrapper
     * @return  true if saved status is {@link PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(ContextWrapper context) {
        // These read the persisted status, so they work from any component, and a value stays
        // until the next setStatus call replaces it.
        return (getSavedStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the saved status is {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param context   context wrapper
     * @return  true if saved status is {@link PlaylistStatus#SAVING} or
     *          {@link PlaylistStatus#EXPANDING}
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the saved status is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param context   context wrapper
     * @return  true if saved status is {@link PlaylistStatus#LOADING} or
     *          {@link PlaylistStatus#EXPANDING}
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    //***********************************************************************************************
    //
    //  Service methods
    //
    //***********************************************************************************************

    /**
     * Sets up the manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * If an asynchronous task is being executed, cancel it.
     */
    @Override
    public void onDestroy() {

        // unless saving, cancel a pending or running storage task

        if (status != PlaylistStatus.SAVING) {
            if (storage != null &&
                (storage.isPending() ||
                 storage.isRunning())) {
                storage.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
        }

        // if expanding, cancel it

        if (expander != null &&
            (expander.isPending() ||
             expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executes the specified command.
     *
     * @param intent    intent that specifies command to execute
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // if this is a load playlist command, load it and broadcast the result

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null &&
                    !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    if (cancelled ||
                        (storage != null &&
                        (storage.isCancelled()) ||
                        (expander != null &&
                        expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers that call
                        // getPlaylist get the new playlist.
                        Audio257534_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains why nothing was loaded, for example STALE or
                        // NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // else if this is an expand playlist command, expand it, broadcast the result and
            // save it if requested

            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so a setPlaylist call during expansion does not
                // change the playlist being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is absent. getStringArray throws
                    // Resources.NotFoundException for id 0, so callers must supply all four ids.
                    int filenamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. If saving was requested, savePlaylist
                    // then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This catches a cancel that arrived before this intent was handled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // create the expander task instance

                            expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.folder);

                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filenamesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);

                                // copy the playlist's properties to the expander

                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.createdAt = playlist.createdAt;
                                expander.version = playlist.version;

                                playlist = expander
                                    .expand(filenames, titles, descriptions, types)
                                    .build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // if the task was cancelled, broadcast that

                    if (expander != null &&
                        expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // playlistId was captured before expansion because playlist may be null at
                        // this point.
                        broadcastError(null, playlistId);
                    }

                    // else broadcast the result and save it if requested

                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static field is set before the broadcast goes
                            // out.
                            Audio257534_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs only after EXPANDED has been broadcast, so receivers see
                        // EXPANDED before SAVING or SAVED.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }

                    // else signal error

                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // else if the playlist was modified and should be saved

            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            // else if this is a cancel command; cancelling is done in onStartCommand

            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * If this is a cancel request, cancels the running tasks and stops the service.
     *
     * @param intent    intent
     * @param flags     flags
     * @param startId   start ID
     * @return  result of handling the intent by the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
