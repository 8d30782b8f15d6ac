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
 * IntentService that manages the background loading, expanding, and saving of playlists.
 * Running tasks can be cancelled through the CANCEL action.
 */
public class Audio258533_PlaylistManager extends IntentService {

	/**
	 * IntentService needs a public no-argument constructor; the name passed up is used for its
	 * worker thread.
	 */
	public Audio258533_PlaylistManager() {
		super("Audio258533_PlaylistManager");
	}

	/* Static Members */

	private static Playlist currentPlaylist;	// The current playlist held by the PlaylistManager
	/**
	 * Static, so it is shared with the rest of the process and outlives any one service instance.
	 * LOAD and EXPAND replace it, and SAVE writes it.
	 */
	static Playlist getPlaylist() { return currentPlaylist; }
	static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	// Whether the PlaylistManager service is in the process of loading a playlist from storage
	static boolean isRunning(ContextWrapper appContext) {
		// The status comes from SharedPreferences, not the instance field, so callers can check it
		// without a service instance. EXPANDING counts as both loading and saving because an
		// expand can end in a save.
		PlaylistStatus status = getStatus(appContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Whether the PlaylistManager service is in the process of saving the current playlist to storage
	static boolean isSaving(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Whether the PlaylistManager service is in the process of expanding a playlist
	static boolean isExpanding(ContextWrapper appContext) {
		return (getStatus(appContext) == PlaylistStatus.EXPANDING);
	}

	// The current status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Read the last stored status from SharedPreferences
    static PlaylistStatus getStatus(ContextWrapper appContext) {
		// Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match the ones written in setStatus.
		SharedPreferences settings = appContext.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {  // TODO - use a constant
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));  // TODO - use a constant
			}
		}
		return status;
    }

    /* Private Members */

	private volatile Playlist.PlaylistFile filePlaylist; // The file on disk from which to load the playlist
	private volatile Playlist.PlaylistExpander expander; // The PlaylistExpander, used to expand the original playlist
	private volatile boolean cancelRequested;   // Whether the application has requested an early cancellation

	// Load a Playlist from disk
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null on a stale, missing or unreadable file. It also returns null when the file
		// task was cancelled, and then leaves the status untouched, or failed (ERROR_LOADING).
		Playlist playlist = null;
		this.filePlaylist = new Playlist.PlaylistFile();
		if (this.filePlaylist != null) {
			try {
				// The age is measured from before the load. With the default maxAge of 86400000 ms
				// (24 hours), a file modified 25 hours ago is STALE.
				long now = System.currentTimeMillis();
				this.filePlaylist.load(this, filename);
				if (!this.filePlaylist.isCancelled() && !this.filePlaylist.isFailed()) {
					long age = now - this.filePlaylist.lastModified;
					// A maxAge of zero or less turns off the age check. A negative age
					// (lastModified in the future) counts as stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = this.filePlaylist.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.filePlaylist.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Save the specified Playlist to storage
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.filePlaylist = new Playlist.PlaylistFile(playlist);
			if (this.filePlaylist == null) {
				return;
			}
			try {
				this.filePlaylist.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Broadcast a notification that the playlist has been saved
				Intent intent = new Intent();
		        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
		        this.sendBroadcast(intent);
				// Returning here skips the error status and broadcast below. An IOException falls
				// through to them.
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	// Set the status of this service
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads it. commit() writes
		// synchronously, so getStatus sees the new value as soon as this returns.
		this.status = status;
		// Save to SharedPreferences, so the parent activity can check later
		SharedPreferences prefs = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());  // TODO - use a constant
				editor.commit();
			}
		}
	}

	// Broadcast an ERROR action intent
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before this call.
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
	}

	// Service lifecycle methods

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Running loads are cancelled on destroy, but a save in progress is left to finish.
		if (this.status != PlaylistStatus.SAVING &&	// Allow saves to finish
				this.filePlaylist != null && (this.filePlaylist.isPending() || this.filePlaylist.isRunning())) {
			this.filePlaylist.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Runs on the IntentService worker thread, one intent at a time.
			final String action = intent.getAction();
			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Get the passed values
				final String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the extra is absent.
				final long maxAge = intent.getLongExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist from disk
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A cancel request, or any file or expander task reporting cancelled, discards
					// the result as CANCELLED_LOADING.
					if (!this.cancelRequested &&
							(this.filePlaylist == null || !this.filePlaylist.isCancelled()) &&
							(this.expander == null || !this.expander.isCancelled())) {
						if (loadedPlaylist != null) {
							// Broadcast a notification that the playlist has been loaded
							if (loadedPlaylist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_LOADED");
						        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers can read it through
								// getPlaylist.
								currentPlaylist = loadedPlaylist;
						        responseIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
						        this.sendBroadcast(responseIntent);
							}
						}
						else {
							// Broadcast a notification that the playlist was not loaded
							Intent responseIntent = new Intent();
							responseIntent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status here is the one left by loadPlaylist: STALE, NOT_FOUND,
					        // or ERROR_LOADING.
					        responseIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS", status.name());
					        responseIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
					        this.sendBroadcast(responseIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			// Expand a playlist
			else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so a concurrent setPlaylist cannot change the source
				// partway through.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					Playlist expandedList = null;
					// Each id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four extras must be supplied.
					final int fileNo = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleNo = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrNo = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesNo = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
					}
					else if (sourcePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (this.expander != null) {
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.createdAt = sourcePlaylist.createdAt;
								expander.version = sourcePlaylist.version;
								expandedList = 
									this.expander.expand(
										res.getStringArray(fileNo), 
										res.getStringArray(titleNo), 
										res.getStringArray(descrNo), 
										res.getStringArray(typesNo)).build();
							}
						}
					}
					// A cancelled expander is checked before any
					// result is used.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast a notification that the playlist has been expanded
						if (expandedList != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded list.
							currentPlaylist = expandedList;
					        responseIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
					        this.sendBroadcast(responseIntent);
						}
						// Save the playlist, if directed to do so
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast and moves the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							this.savePlaylist(expandedList, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			// Save a playlist
			else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.action.SAVE".equals(action)) {
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
		// takes effect while the worker is still busy, and the volatile flag makes it visible to
		// the worker.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (this.filePlaylist != null) {
					this.filePlaylist.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any remaining tasks.
				this.stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
