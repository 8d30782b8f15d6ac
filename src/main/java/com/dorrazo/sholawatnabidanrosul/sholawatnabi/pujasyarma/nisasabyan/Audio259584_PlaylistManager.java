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
 * <p>A background service that loads, expands and saves the current playlist
 * and broadcasts the results of each action.</p>
 */
public class Audio259584_PlaylistManager extends IntentService {
    /** The currently loaded playlist */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread, and both sides read and write these fields.
     */
    private volatile Playlist.PlaylistFile reader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

	/**
	 * Creates a new playlist manager
	 */
	public Audio259584_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio259584_PlaylistManager");
	}

	/**
	 * <p>Gets the currently loaded playlist, if any.</p>
	 * @return the currently loaded playlist, if any
	 * @see Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * <p>Gets the last saved status of the playlist manager service.</p>
	 * 
	 * @param context	the application context
	 * 
	 * @return	the last saved manager status, or <code>UNKNOWN</code>
	 * 			if no status was saved
	 * 
	 * @see PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	// Stays UNKNOWN when no status has been stored yet.
    	PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;    
    	SharedPreferences sp = context.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// A stored name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				savedStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return savedStatus;
	}

	/**
	 * <p>Sets the loaded playlist.</p>
	 * @param newCurrentPlaylist	the playlist to set as current
	 */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
    	currentPlaylist = newCurrentPlaylist;
    }

	/**
	 * <p>Loads a saved playlist from the specified file.</p>
	 * 
	 * @param filename	the name of the saved playlist file to load
	 * @param maxAgeMillis	the maximum valid age in milliseconds, if age 
	 * 						of the specified file is too old 
	 * 						then the file is not loaded; if not positive,
	 * 						then any existing file is loaded no matter how
	 * 						old the file might be
	 * @return	the loaded playlist, or <code>null</code> if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Returns null when the file is missing, stale, unreadable, cancelled or failed; the
		// status records which.
		Playlist res = null;

		reader = new Playlist.PlaylistFile();
		if (reader != null) {
			try {
				boolean load = true;
				
				// Age is measured from before opening, so time spent in open() does not count.
				// Example: default max age 86,400,000 ms and a timestamp 25 hours old gives an age
				// of 90,000,000 ms, so the file is STALE.
				long now = System.currentTimeMillis();
				reader.load(this, filename);
				
				// A cancelled open leaves the caller's LOADING status in place.
				if (reader.isCancelled() || reader.isFailed()) {
					load = false;
					if (reader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				
				if (load) {
					long age = now - reader.lastModified;
					// A timestamp in the future (negative age) also counts as stale. A max age of
					// 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						load = false;
					}
				}
				
				if (load) {
					res = reader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return res;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, the reader holds the playlist being written, so its state is left
		// untouched.
		if (status != PlaylistStatus.SAVING) {
			if (reader != null) {
				if (reader.isPending() || reader.isRunning()) {
					reader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread and handles one intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
				// The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				// A null filename means the error broadcast carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was read.
					if (cancelled || (reader != null && reader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) { 
						if (playlist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_LOADED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							successIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(successIntent);
						}
					} else {
						final Intent failIntent = new Intent();
						failIntent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						failIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						failIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS", status.name());
						failIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(failIntent);
					}
				}
			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the loaded playlist. With none loaded, ERROR_EXPANDING is
				// broadcast with no extras.
				Playlist playlist = getCurrentPlaylist();
				Playlist expanded = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0; 
				String filename = null;
				boolean save = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource ids must be supplied, because the default 0 is not a valid
					// resource id for getStringArray.
					filesResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist, since the expander
								// is built from only its id and folder.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.createdAt = playlist.createdAt;
								expander.version = playlist.version;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// EXPANDED is set before saving. savePlaylist then moves the status
						// through SAVING to SAVED or ERROR_SAVING, which is why isSaving also
						// counts EXPANDING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							successIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(successIntent);
						}
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.action.SAVE".equals(action)) {
				// Status is set before the call, so onDestroy leaves the writer alone. A null
				// current playlist or an empty filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME"));
			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while an
		// earlier intent is still being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.action.CANCEL".equals(action)) {
				// stopSelf ends this instance; a new service instance starts with the flag false.
				cancelled = true;
				if (reader != null) {
					reader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Sets the current service status, both locally and
	 * in the {@link SharedPreferences} shared file, so
	 * it can "survive" after the service stops.
	 * 
	 * @param newStatus	the new status to set
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// Kept locally for onDestroy and the broadcast STATUS extra, and persisted so other
		// components can read it after the service stops.
		status = newStatus;
    	final SharedPreferences sp = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the new value at once. This is
				// acceptable here because it runs on the worker thread.
				spe.commit();
			}
		}		
	}

	/**
	 * Saves the given playlist to the given file and broadcasts the result.
	 * 
	 * @param playlist	the playlist to be saved
	 * @param filename	the name of the file to save
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The reader field now holds the writer, so CANCEL and onDestroy act on it.
			reader = new Playlist.PlaylistFile(playlist);
			if (reader != null) { 
				try {
					reader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent successIntent = new Intent();
					successIntent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_SAVED");
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					successIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(successIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * <p>Broadcasts an error while the service is running,
	 * because it couldn't perform its task.</p>
	 * 
	 * <p>If the optional filename and playlist id parameters
	 * are passed, then they're added as extras to the
	 * corresponding broadcast intent.</p>
	 * 
	 * @param filename		a filename to be also broadcast, if specified
	 * @param playlistId	a playlist id to be also broadcast, if specified
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the status before calling this.
		errorIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);		
	}
	
	/**
	 * <p>Shortcut for checking if the saved status of the
	 * playlist manager service says it is expanding.</p>
	 * 
	 * @param context	the calling context
	 * 
	 * @return			true if the saved service status indicates
	 * 					that the playlist manager is expanding,
	 * 					false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * <p>Shortcut for checking if the saved status of the
	 * playlist manager service says it is loading or expanding.</p>
	 * 
	 * @param context	the calling context
	 * 
	 * @return			true if the saved service status indicates
	 * 					that the playlist manager is either loading  
	 * 					or expanding, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * <p>Shortcut for checking if the saved status of the
	 * playlist manager service says it is saving or expanding.</p>
	 * 
	 * <p>It also returns true if the manager is expanding, because expanding
	 * tasks can save their resulting playlists when specified so.</p>
	 * 
	 * @param context	the calling context
	 * 
	 * @return			true if the saved service status indicates
	 * 					that the playlist manager is either saving  
	 * 					or expanding, false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);		
	}
	
}
