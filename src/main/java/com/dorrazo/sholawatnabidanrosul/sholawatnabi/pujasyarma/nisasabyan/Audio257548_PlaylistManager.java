/*
 * Runs playlist requests sent as intents with the LOAD, EXPAND and SAVE actions, one at a time on
 * the IntentService worker thread, and intercepts CANCEL on the main thread in onStartCommand.
 * Each step records a PlaylistStatus both in the status field and in a private SharedPreferences
 * file, so static helpers such as getStatus, isActive and isSaving can report progress from any
 * component without a service instance. Outcomes are announced by broadcasts (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR). The static currentPlaylist links
 * the actions: LOAD and EXPAND replace it on success, EXPAND reads it as its source, and SAVE
 * writes it. EXPAND and SAVE therefore need a prior successful LOAD or setPlaylist call.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio257548_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this task
	 * while onHandleIntent may still be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Set ke true kalo ada action CANCEL yg masuk ke
	 * {@link #onStartCommand(Intent, int, int)}
	 * */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Playlist yg sedang dipakai */
	private static Playlist currentPlaylist;

	/**
	 * Baca playlist dari file {@code filename}. Kalo {@code maxAge} > 0 dan umur file
	 * lebih dari {@code maxAge} ms (atau waktunya di masa depan), statusnya STALE dan
	 * hasilnya null.
	 * */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long t;
		Playlist playlist; // null dulu

		playlist = null;
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) {
			try {
				// Example: with maxAge 86400000 and a file last modified 25 hours before t, age is
				// 90000000, which is above maxAge, so the status becomes STALE and null is
				// returned. A maxAge of 0 or less skips the age check.
				t = System.currentTimeMillis();
				fileTask.load(this, filename);
				// If the task was cancelled, no status is set here and null is returned; the
				// caller detects the cancel through fileTask.isCancelled().
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
					long age = t - fileTask.lastModified;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileTask.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass; it gives a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public Audio257548_PlaylistManager() {
		super("Audio257548_PlaylistManager");
	}

	/**
	 * Returns null until a LOAD or EXPAND succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus p = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager",
				MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			p = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return p;
	}

	/**
	 * Sets the playlist that a later EXPAND uses as its source and that SAVE writes.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. A successful
	 * write ends with SAVED and a PLAYLIST_SAVED broadcast carrying the filename, and an
	 * IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFile(playlist);
			if (fileTask == null)
				return;
			try {
				fileTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid input or a failed write, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit() rather than apply(), so the status is written synchronously and getStatus sees
	 * it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sp = getSharedPreferences(
				"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager",
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}

	}

	/**
	 * Sends the current status as the reason; the filename and playlist id extras are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isActive(ContextWrapper contextWrapper) {
		PlaylistStatus p = getStatus(contextWrapper);
		return p == PlaylistStatus.LOADING || p == PlaylistStatus.EXPANDING;
	}

	/**
	 * Treats EXPANDING as saving as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus p = getStatus(contextWrapper);
		return p == PlaylistStatus.SAVING || p == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The file task is not cancelled while status is SAVING, so a write in progress is not marked
	 * cancelled; a running or pending expand task is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
			fileTask.state = Playlist.PlaylistFile.TaskState.CANCELLED;

		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored first, so isActive reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default of 86400000 ms (24 hours) is used.
				long maxAge = intent.getLongExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from any of the three sources takes precedence, even if a playlist
					// was read.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(i);
						}
					} else {
						// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS",
								status.name());
						i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(i);
					}
				}
			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				String filename = null, playlistId = null;
				// sourcePlaylist is a snapshot, so a change to currentPlaylist during the expand does not
				// affect this run.
				Playlist playlist = null, sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = sourcePlaylist.id;
					// Callers must supply all four string-array resource IDs; a missing extra
					// defaults to 0, which is not a valid resource ID for getStringArray.
					int filesResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID", 0x0);
					int titlesResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID", 0x0);
					int descriptionsResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x0);
					int trackTypesResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x0);
					filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
					// A save is requested only when the filename is not empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
								"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Catches a CANCEL that arrived before the expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expandTask != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// bawa pengaturan playlist lama ke hasil expand
								expandTask.description = sourcePlaylist.description;
								expandTask.author = sourcePlaylist.author;
								expandTask.createdAt = sourcePlaylist.createdAt;
								expandTask.version = sourcePlaylist.version;
								playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived while expand was running.
					if ((expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// EXPANDED is stored and broadcast before the optional save, so receivers
						// get PLAYLIST_EXPANDED even if the save then fails; savePlaylist then
						// overwrites the status with SAVING, then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// sudah ditangani di onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is busy. The CANCEL intent is still passed to super and queued, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (fileTask != null)
					fileTask.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				// Destroying the service triggers onDestroy's task cancellation, and requests
				// still queued in the IntentService are dropped.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
