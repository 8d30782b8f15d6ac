/*
 * Runs playlist work on the IntentService's single worker thread: a load intent reads a playlist
 * file and checks its age, an expand intent rebuilds the in-memory playlist from string-array
 * resources and may save it, and a save intent writes the current playlist to a file. Each step
 * records its progress through setStatus, which keeps the status both in a volatile field and in
 * private shared preferences, so other components can poll it through getStatus and the is*
 * helpers. Results go out as broadcasts with the default category. A loaded or expanded playlist
 * replaces the static current playlist before its broadcast is sent. Cancel intents are caught in
 * onStartCommand on the main thread, where they flag the running loader or expander instead of
 * waiting behind it in the queue.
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

public class Audio260223_PlaylistManager extends IntentService
{
    /**
     * Actions this service handles; the intent's action is compared with equals, so a caller must
     * use the exact string.
     */
    private static final String ACTION_LOAD = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.action.CANCEL";
    /**
     * Extra keys shared with callers that build intents; missing resource ID extras read as 0, and
     * a missing max age reads as one day.
     */
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_FILENAME = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_TITLES_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Actions of the result broadcasts; every one carries CATEGORY_DEFAULT, so a receiver's filter
     * must list that category to match.
     */
    static final String BROADCAST_ERROR = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static so the playlist outlives each service instance, which stops once its queue is empty;
     * callers read and replace it through getPlaylist and setPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Task objects of the current intent, volatile because onHandleIntent sets them on the worker
     * thread while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast report its
     * name, while other components read the preference copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio260223_PlaylistManager()
    {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio260223_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the value setStatus stored and defaults to UNKNOWN when none is stored; a stored
     * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy both here and in isSaving, so a caller waiting on either sees an
     * expansion as in progress.
     */
    static boolean isLoading(ContextWrapper cw)
    {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw)
    {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistFile and broadcasts PLAYLIST_SAVED with the filename;
     * a null playlist, a null or empty filename, or an IOException from write sets ERROR_SAVING
     * and sends an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The loader field now holds the writer, and onDestroy leaves it running while the status
        // is SAVING.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if(loader == null)
        {
            return;
        }

        try
        {
            loader.write(this, filename);
            // SAVED is stored before the broadcast, so a receiver calling getStatus already sees
            // it.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(Audio260223_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio260223_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        return;
    }

    // Attempts to load a playlist file; returns null when it is missing,
    // stale or unreadable.
    private Playlist loadPlaylist(String name, long expiryStartingFromCurrentTime)
    {
        Playlist pl = null;

        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            try
            {
                // The time is taken before load runs, so the file's age is measured from when
                // loading began.
                long current = System.currentTimeMillis();
                loader.load(this, name);
                // On cancel no status is set here, so it stays LOADING and null is returned.
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    // With the default limit of 86400000 ms, a file modified 90000000 ms ago is
                    // STALE and null is returned, while one modified 1000 ms ago is read and
                    // marked FRESH; a negative age, a modification time in the future, also counts
                    // as stale, and a limit of 0 or less turns the age check off.
                    long age = current - loader.lastModified;
                    if(expiryStartingFromCurrentTime > 0 && (age < 0 || age > expiryStartingFromCurrentTime))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        pl = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Keeps the status in the field and in the preferences; commit writes synchronously on the
     * calling thread, which for each call here is the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;

        SharedPreferences sp = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

        return;
    }

    /**
     * Reports the current status name, so the caller must call setStatus first for the broadcast
     * to carry the right cause; filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audio260223_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio260223_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(Audio260223_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if(playlistId != null)
        {
            intent.putExtra(Audio260223_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
        return;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so isLoading returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio260223_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
                long maxAgeMilliseconds = intent.getLongExtra(Audio260223_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Any of three signals turns the result into CANCELLED_LOADING even when a
                // playlist was read: the instance flag, a cancelled loader, or a cancelled
                // expander left over from an earlier expand in this instance.
                if(!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        // Let the receiver know that the current
                        // playlist has been loaded:
                        if(playlist != null)
                        {
                            Intent msg = new Intent();
                            msg.setAction(Audio260223_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so a receiver calling
                            // getPlaylist sees the new playlist.
                            Audio260223_PlaylistManager.currentPlaylist = playlist;

                            msg.putExtra(Audio260223_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(msg);
                        }
                    }
                    else
                    {
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent msg = new Intent();
                        msg.setAction(Audio260223_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(Audio260223_PlaylistManager.EXTRA_STATUS, status.name());
                        msg.putExtra(Audio260223_PlaylistManager.EXTRA_FILENAME, filename);

                        sendBroadcast(msg);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                // Expansion starts from the playlist already in memory; without one it fails at
                // once with ERROR_EXPANDING and no playlist ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist formerPlaylist = Audio260223_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;
                String formerPlaylistId = null;

                // Have a playlist in memory to expand?
                if(formerPlaylist != null)
                {
                    formerPlaylistId = formerPlaylist.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, formerPlaylistId);
                    return;
                }

                String savePlaylistFilename = null;
                boolean saveToFile = false;
                // All four string arrays are read from these IDs, so a caller must supply each of
                // them.
                int filesResourceId = intent.getIntExtra(Audio260223_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(Audio260223_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(Audio260223_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(Audio260223_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                savePlaylistFilename = intent.getStringExtra(Audio260223_PlaylistManager.EXTRA_FILENAME);
                // Saving is skipped when the filename extra is an empty string; a null filename
                // passes this test and later makes savePlaylist report ERROR_SAVING.
                if(!"".equals(savePlaylistFilename))
                {
                    boolean saveAfterExpanding = intent.getBooleanExtra(Audio260223_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    saveToFile = saveAfterExpanding;
                }

                if(!cancelled)
                {
                    if(formerPlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // Stored in the field before expand runs, so a cancel intent arriving
                            // during expansion can reach it through onStartCommand.
                            this.expander = new Playlist.PlaylistExpander(formerPlaylist.id, formerPlaylist.folder);
                            if(expander != null)
                            {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] tracktypes = resources.getStringArray(trackTypesResourceId);
                                // Carries the former playlist's metadata over, so the expanded
                                // playlist keeps its creation time, version, author and description.
                                expander.createdAt = formerPlaylist.createdAt;
                                expander.version = formerPlaylist.version;
                                expander.author = formerPlaylist.author;
                                expander.description = formerPlaylist.description;

                                // The former playlist stays current while this runs;
                                // currentPlaylist is replaced only after the result checks below.
                                newPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
                            }
                            else
                            {
                                newPlaylist = null;
                            }
                        }
                        else
                        {
                            newPlaylist = null;
                        }
                    }
                    else
                    {
                        newPlaylist = null;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, formerPlaylist.id);
                }

                // A cancelled expander takes precedence over a built playlist: the new playlist is
                // dropped and currentPlaylist keeps the former one.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, formerPlaylistId);
                    return;
                }
                else if(newPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, formerPlaylistId);
                    return;
                }

                // Update the playlist if expanding succeeded:
                if(newPlaylist != null)
                {
                    // Let the receiver know that the current
                    // playlist has been expanded and loaded:
                    if(newPlaylist != null)
                    {
                        Intent msg = new Intent();
                        msg.setAction(Audio260223_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, as in loading, so a receiver calling
                        // getPlaylist reads the expanded playlist.
                        Audio260223_PlaylistManager.currentPlaylist = newPlaylist;
                        msg.putExtra(Audio260223_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                        sendBroadcast(msg);
                    }

                    // Saving follows the EXPANDED broadcast, so receivers learn of the expansion
                    // before the status moves on to SAVING and then SAVED or ERROR_SAVING.
                    if(saveToFile)
                    {
                        savePlaylist(newPlaylist, savePlaylistFilename);
                    }
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = Audio260223_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(Audio260223_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches a load or expand already
     * running on the worker thread; the cancel intent is still passed to super and queued, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // Immediately cancel all pending tasks:
                cancelled = true;

                if(loader != null)
                {
                    // The loader is cancelled by setting its state directly, while the expander
                    // offers a cancel method.
                    loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                // The cancelled flag belongs to this instance, so a service created after this
                // stop starts with the flag false.
                this.stopSelf();
            }
        }

        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader holds the write and is left to finish; otherwise a pending or
        // running loader is marked cancelled, and a pending or running expander is cancelled
        // whatever the status.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
        }

        if(expander != null)
        {
            if(expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
