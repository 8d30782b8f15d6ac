/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * one intent at a time, and reports each outcome as a broadcast. onHandleIntent dispatches on the
 * intent action to loadPlaylist, the expand steps or savePlaylist. A cancel intent is intercepted
 * in onStartCommand on the main thread, so it can act on work already running. The loaded or
 * expanded playlist lives in a static field read through getCurrentPlaylist. Each status change
 * goes through setStatus into shared preferences, where the static getStatus helpers read it, and
 * steps set the status before they broadcast.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio258540_PlaylistManager extends IntentService
{
	/**
	 * The name passed to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio258540_PlaylistManager()
	{
		super("Audio258540_PlaylistManager");
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being handled on the worker thread. The cancel intent is still
	 * passed on to the superclass and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Stays set for the rest of this instance's life, so a load or expand it handles
			// afterward reports a cancelled status.
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	// ************************************************************************
	
	// Constants and accessor methods.
	
	private static final String PREFS_NAME = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum's name and getStatus reads it back.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Intent actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	static final String ACTION_LOAD = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR carries the STATUS extra, plus
	 * FILENAME or PLAYLIST_ID when known.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by incoming intents and outgoing broadcasts. MAX_AGE_MILLISECS defaults to
	 * one day when absent, and the RES_ID extras name string-array resources, defaulting to 0.
	 */
	static final String FILENAME = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_MILLISECS = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String STATUS = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called; because the field is
     * static, every instance and caller shares it.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    // Reads the playlist's status from persistent storage.
    
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	// UNKNOWN is returned when no status has been stored yet. A stored name is turned back
    	// into the enum with valueOf, which throws IllegalArgumentException if the name matches no
    	// constant.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains(PREFS_STATUS))
    	{
            String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
    	}

    	return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the stored status once, so both comparisons see the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
        
    // The current status of the playlist manager.
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Set by onStartCommand when a cancel action arrives.

    private volatile boolean cancelled;

    // Kept so that loading, saving and expanding can be cancelled from another thread.
    
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the PlaylistFile for the current load, and savePlaylist replaces it with its writer,
     * so a cancel reaches whichever of the two is active.
     */
    private volatile Playlist.PlaylistFile loader;

    // The currently-loaded playlist.
    
    private static Playlist currentPlaylist;

    // Sets the given playlist as the currently-loaded playlist.
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    // ************************************************************************
    
    // Instance methods that may be called by the system.
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A running save is left to finish, while a pending or running load and any pending or running
     * expansion are flagged cancelled; status is the volatile field last set on the worker thread.
     */
    @Override
    public void onDestroy()
    {
    	/**
    	 * If the loader is currently reading or writing, cancel it unless
    	 * it is saving.  The saver should be allowed to run.
    	 */
    	
    	if (status != PlaylistStatus.SAVING)
    	{
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
    	}
    	
    	if (expander != null)
    	{
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
    	}
    	 
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // Stored before the work starts, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                // 24 * 3600 * 1000 = 86,400,000 ms, one day; the L suffix makes the final
                // multiplication a long one.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 3600 * 1000L);

                // A null or empty filename skips loading and reports ERROR_LOADING; the error
                // broadcast carries FILENAME only when it is non-null.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel can arrive while loadPlaylist runs, so the flag and both task
                    // states are checked after it returns; the expander checked here may be one
                    // left from an earlier expand intent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                	{
                        /**
                         * Indicate that a playlist was loaded from persistent
                         * storage.
                         */

                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                	}
                	else
                	{
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// Carries the status set by loadPlaylist (STALE, NOT_FOUND or
                		// ERROR_LOADING), including when the loader reported an error without
                		// throwing.
                		broadcast.putExtra(STATUS, status.name());
                		broadcast.putExtra(FILENAME, filename);
                		sendBroadcast(broadcast);
                	}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	// Written before the current playlist is checked, so a missing playlist still
            	// passes through EXPANDING before ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist current = getCurrentPlaylist();

            	if (current != null)
                {
                	final String playlistId = current.id;
                	final int FILES_RES_ID = intent.getIntExtra(Audio258540_PlaylistManager.FILES_RES_ID, 0);
                	final int TITLES_RES_ID = intent.getIntExtra(Audio258540_PlaylistManager.TITLES_RES_ID, 0);
                	final int DESCRIPTIONS_RES_ID = intent.getIntExtra(Audio258540_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
                	final int TRACK_TYPES_RES_ID = intent.getIntExtra(Audio258540_PlaylistManager.TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(FILENAME);
                	// An empty filename turns saving off; a null filename passes this test, and
                	// savePlaylist then reports ERROR_SAVING for it.
                	final boolean SAVE_AFTER_EXPANDING = !"".equals(filename) && intent.getBooleanExtra(Audio258540_PlaylistManager.SAVE_AFTER_EXPANDING, false);
                	
                	Playlist playlist = null;

                	if (cancelled)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, current.id);
                	}
                	else if (current != null)
                	{
                		final Resources resources = getResources();
                		
                		if (resources != null)
                		{
                            // Assigned to the field before expanding, so onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(current.id, current.folder);

                            if (expander != null)
                            {
                                final String[] FILES = resources.getStringArray(FILES_RES_ID);
                                final String[] TITLES = resources.getStringArray(TITLES_RES_ID);
                                final String[] DESCRIPTIONS = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                final String[] TRACK_TYPES = resources.getStringArray(TRACK_TYPES_RES_ID);

                                // The playlist's descriptive fields carry over from the
                                // current playlist to the expanded one.
                                expander.author = current.author;
                                expander.description = current.description;
                                expander.createdAt = current.createdAt;
                                expander.version = current.version;

                                // expand receives four arrays read from the resource ids in the
                                // intent, and build produces the new playlist from them.
                                playlist = expander.expand(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
                            }
                		}
                	}
                	
                	// Cancellation is checked first, so a cancelled expansion reports
                	// CANCELLED_EXPANDING even when a playlist was built.
                	if (expander != null && expander.isCancelled())
               		{
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
               		}
                	else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                    	// Indicate that a playlist was expanded.

                        if (playlist != null)
                        {
                        	Intent broadcast = new Intent();
                        	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist see the expanded playlist, and a following save
                            // writes this same object.
                            currentPlaylist = playlist;
                            broadcast.putExtra(PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Save the playlist to persistent storage if indicated.

                        if (SAVE_AFTER_EXPANDING)
                            savePlaylist(playlist, filename);
                    }
                	else
                	{
                    	// Reached when resources were unavailable or the expander produced no
                    	// playlist.
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                	}
                }
            	else
            	{
                	// No current playlist exists to expand, so the error carries neither a
                	// filename nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// Set before the arguments are checked, so a rejected save still passes through
            	// SAVING, and onDestroy leaves the writer running while this status holds.
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whichever playlist is current; if none is loaded, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    // ************************************************************************
    
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

		// Replaces any previous loader, so a cancel from the main thread targets this load.
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
		    	// Taken before load, so the time spent reading does not count toward the file's
		    	// age.
		    	final long CURRENT_TIME_MILLISECS = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then reports it as CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed())
				{
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Example with the one-day default: a file written 90,000,000 ms before the
					// load gives a duration of 90,000,000, which is above 86,400,000, so the
					// status becomes STALE and nothing is read.
					final long DURATION_MILLISECS = CURRENT_TIME_MILLISECS - loader.lastModified;
					
			        // A max age of zero or less turns the age check off; a negative duration means
			        // the file's timestamp is later than the current time, and that also counts as
			        // stale.
			        if (maxAgeMilliSecs > 0L && (DURATION_MILLISECS < 0L || DURATION_MILLISECS > maxAgeMilliSecs)) 
			        	setStatus(PlaylistStatus.STALE);
			        else
			        {
			            playlist = loader.read(this);
			            setStatus(PlaylistStatus.FRESH);
			        }
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass; a missing file is reported
				// as NOT_FOUND, not as a loading error, and the method returns null.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;
    }
       
    // Saves the given playlist to persistent storage.
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename falls through to the ERROR_SAVING
        // report below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // The writer replaces the loader field, so a cancel from onStartCommand reaches it as
            // well.
            loader = new Playlist.PlaylistFile(playlist);
            
            if (loader == null)
            	return;

            try
            {
                loader.write(this, filename);
                
                // Broadcast that the playlist was saved.
                
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(FILENAME, filename);
                sendBroadcast(broadcast);
                // Success returns here; an IOException from write falls through to the error
                // report.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    // Stores the given status and writes it to persistent storage.

    private void setStatus(PlaylistStatus status)
    {
    	// The field is set first so onDestroy sees the new status; commit writes synchronously, so
    	// the value is stored before any broadcast that follows and receivers calling getStatus
    	// read it.
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	
        	if (editor != null)
        	{
            	editor.putString(PREFS_STATUS, status.name());
            	editor.commit();
        	}
        }
    }
    
    private void broadcastError(String filename, String playlistID)
    {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it stands, so callers set the error status before calling
		// this.
		broadcast.putExtra(STATUS, status.name());
		
		if (filename != null)
			broadcast.putExtra(FILENAME, filename);
		
		if (playlistID != null)
			broadcast.putExtra(PLAYLIST_ID, playlistID);
		
		sendBroadcast(broadcast);
    }
}
