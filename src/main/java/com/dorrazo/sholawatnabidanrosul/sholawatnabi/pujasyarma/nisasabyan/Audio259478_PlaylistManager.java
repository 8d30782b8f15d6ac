/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each result as a broadcast in the default category. The
 * current playlist lives in the static loadedPlaylist: load and expand replace it, and save writes
 * it to a file. Progress is kept in the volatile status field and also committed to private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving can read it from
 * any ContextWrapper. Cancel acts in onStartCommand by setting flags and cancelling the running
 * loader or expander, which the worker checks after each step.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio259478_PlaylistManager extends IntentService
{
	private static final String	IAPI_ACTION_BASE = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.action.";
	private static final String	IAPI_BROADCAST_BASE = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.";
	private static final String	IAPI_BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	public static final String	IAPI_BROADCAST_PLAYLIST_EXPANDED = IAPI_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String	IAPI_BROADCAST_PLAYLIST_LOADED = IAPI_BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String	IAPI_BROADCAST_PLAYLIST_NOT_LOADED = IAPI_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String	IAPI_BROADCAST_PLAYLIST_SAVED = IAPI_BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String	IAPI_BROADCAST_ERROR = IAPI_BROADCAST_BASE + "ERROR";
	public static final String	IAPI_EXTRA_BASE = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.";
	public static final String	IAPI_EXTRA_DESCRIPTIONS_RES_ID = IAPI_EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String	IAPI_EXTRA_FILENAME = IAPI_EXTRA_BASE + "FILENAME";
	public static final String	IAPI_EXTRA_FILES_RES_ID = IAPI_EXTRA_BASE + "FILES_RES_ID";
	public static final String	IAPI_EXTRA_MAX_AGE_MILLISECS = IAPI_EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String	IAPI_EXTRA_PLAYLIST_ID = IAPI_EXTRA_BASE + "PLAYLIST_ID";
	public static final String	IAPI_EXTRA_SAVE_AFTER_EXPANDING = IAPI_EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String	IAPI_EXTRA_STATUS = IAPI_EXTRA_BASE + "STATUS";
	public static final String	IAPI_EXTRA_TITLES_RES_ID = IAPI_EXTRA_BASE + "TITLES_RES_ID";
	public static final String	IAPI_EXTRA_TRACK_TYPES_RES_ID = IAPI_EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String	IAPI_SERVICE_ACTION_CANCEL = IAPI_ACTION_BASE + "CANCEL";
	public static final String	IAPI_SERVICE_ACTION_EXPAND = IAPI_ACTION_BASE + "EXPAND";
	public static final String	IAPI_SERVICE_ACTION_LOAD = IAPI_ACTION_BASE + "LOAD";
	public static final String	IAPI_SERVICE_ACTION_SAVE = IAPI_ACTION_BASE + "SAVE";
	/**
	 * Set by a cancel request on the main thread and read by the worker thread, hence volatile;
	 * once set it stays true for the life of this service instance.
	 */
	private volatile boolean	cancelled;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Replaced at each load or save; onStartCommand and onDestroy mark it cancelled from another
	 * thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; SAVE writes this playlist and EXPAND uses it as
	 * its source.
	 */
	private static Playlist	loadedPlaylist;

	public Audio259478_PlaylistManager()
	{
		super("Audio259478_PlaylistManager");
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Returns the parsed playlist only when the file opened and is young enough; otherwise it
	 * returns null and leaves the reason in the status. With maxAge 86400000, a file modified 2 h
	 * ago gives fileAge 7200000, so it is read and marked FRESH; one modified 30 h ago is STALE
	 * and is not read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		long now;
		long fileAge;
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open leaves the status the caller set (LOADING) unchanged.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					fileAge = (now - loader.lastModified);
					// A maxAge of zero or less turns the age check off; a negative fileAge,
					// meaning the file was modified after now, counts as stale.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}
			catch (FileNotFoundException excp)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException excp)
			{
				excp.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, so no service instance is needed; it is
	 * UNKNOWN when nothing has been stored. The stored string must be a PlaylistStatus name,
	 * because valueOf throws on any other.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status;
		SharedPreferences prefs;

		status = PlaylistStatus.UNKNOWN;
		prefs = cw.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Writes plist to filename and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist plist, String filename)
	{
		Intent i;

		if (plist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(plist);
			if (loader != null)
			{
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					i = new Intent();
					i.setAction(IAPI_BROADCAST_PLAYLIST_SAVED);
					i.addCategory(IAPI_BROADCAST_CATEGORY);
					i.putExtra(IAPI_EXTRA_FILENAME, filename);
					sendBroadcast(i);
					// Returning here skips the error path below.
					return;
				}
				catch (IOException excp)
				{
					excp.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the field that broadcasts read and commits the same name to preferences; commit writes
	 * synchronously, so a getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		this.status = status;
		prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(IAPI_BROADCAST_ERROR);
		i.addCategory(IAPI_BROADCAST_CATEGORY);
		i.putExtra(IAPI_EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(IAPI_EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(IAPI_EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
	
		return (status  == PlaylistStatus.LOADING
		|| 	status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);

		return (status == PlaylistStatus.SAVING
		|| 	status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// If a playlist is being saved, allow it to complete.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
		}

		// The expander is cancelled even while a save is running.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		String		filename;
		Intent 		i;
		long			maxAgeL;
		Playlist plist;
		Resources 	res;

		if (intent != null)
		{
			action = intent.getAction();
			if (IAPI_SERVICE_ACTION_LOAD.equals(action))
			{
				// Load playlist from file.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(IAPI_EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				maxAgeL = intent.getLongExtra(IAPI_EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename))
				{
					plist = loadPlaylist(filename, maxAgeL);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and never becomes loadedPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (plist != null)
						{
							if (plist != null)
							{
								i = new Intent();
								i.setAction(IAPI_BROADCAST_PLAYLIST_LOADED);
								i.addCategory(IAPI_BROADCAST_CATEGORY);
								// It becomes the shared playlist before the broadcast, so
								// receivers can fetch it through getLoadedPlaylist.
								loadedPlaylist = plist;
								i.putExtra(IAPI_EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						}
						else
						{
							i = new Intent();
							i.setAction(IAPI_BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(IAPI_BROADCAST_CATEGORY);
							// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra(IAPI_EXTRA_STATUS, status.name());
							i.putExtra(IAPI_EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
				else
				{
					// A missing or empty filename is reported as ERROR_LOADING without opening any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (IAPI_SERVICE_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the expand works on one playlist even if setLoadedPlaylist
				// replaces the static reference meanwhile.
				Playlist source = loadedPlaylist;
				if (source != null)
				{
					String playlistId = source.id;
					// Each resource id defaults to 0 when the extra is absent and is passed
					// straight to getStringArray.
					int trackFilesArrayId = intent.getIntExtra(IAPI_EXTRA_FILES_RES_ID, 0);
					int trackTitlesArrayId = intent.getIntExtra(IAPI_EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(IAPI_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypessArrayId = intent.getIntExtra(IAPI_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(IAPI_EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(IAPI_EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						plist = null;
					}
					else
					{
						plist = null;
						if (source != null)
						{
							res = getResources();
							if (res != null)
							{
								// The expander starts from the source id and folder and copies its
								// description, author, creation time and version; expand then
								// receives the four string arrays.
								expander = new Playlist.PlaylistExpander(source.id, source.folder);
								if (expander != null)
								{
									String[] files;
									String[] titles;
									String[] descriptions;
									String[] trackTypes;
									files = res.getStringArray(trackFilesArrayId);
									titles = res.getStringArray(trackTitlesArrayId);
									descriptions = res.getStringArray(descriptionsArrayId);
									trackTypes = res.getStringArray(trackTypessArrayId);
									expander.description = source.description;
									expander.author = source.author;
									expander.createdAt = source.createdAt;
									expander.version = source.version;
									plist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that arrives during expand is reported with the source id captured
					// earlier, and the built playlist is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (plist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (plist != null)
							{
								i = new Intent();
								i.setAction(IAPI_BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(IAPI_BROADCAST_CATEGORY);
								// The expanded playlist replaces the source as the shared
								// playlist, and its own id is broadcast.
								loadedPlaylist = plist;
								i.putExtra(IAPI_EXTRA_PLAYLIST_ID, plist.id);
								sendBroadcast(i);
							}

							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(plist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// Expanding needs a loaded playlist; without one, the error broadcast carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (IAPI_SERVICE_ACTION_SAVE.equals(action))
			{
				// Save current playlist.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment; a null one ends in
				// ERROR_SAVING.
				filename = intent.getStringExtra(IAPI_EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (IAPI_SERVICE_ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread while a queued request may be running on the
			// worker. Waiting for onHandleIntent would reach the cancel only after the current
			// request had finished.
			if (IAPI_SERVICE_ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
	
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf ends the service; onDestroy then applies its own rule of sparing a save
				// in progress.
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
