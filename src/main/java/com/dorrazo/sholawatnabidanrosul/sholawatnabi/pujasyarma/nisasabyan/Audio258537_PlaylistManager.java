/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the step by the
 * intent action and reporting each outcome by broadcast. A loaded or expanded playlist is
 * published in a static field, which getPlaylist exposes and which SAVE and EXPAND both read. Each
 * step's status goes both into a volatile field and into private SharedPreferences, so getStatus
 * and the is… helpers can query it from any context. A CANCEL intent is caught in onStartCommand
 * on the main thread, which sets a flag and cancels the active file or expander task, and
 * onHandleIntent checks these after loading or expanding.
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

public class Audio258537_PlaylistManager extends IntentService {
  /**
   * Static, so it is shared by every instance and outlives a stopped service for as long as the
   * class stays loaded.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onDestroy reads it on the main thread while the worker thread writes it
   * through setStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load or save, and kept in a field so that onStartCommand and onDestroy can
   * cancel it from the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Once a CANCEL sets this, it stays true for this instance, so any later LOAD or EXPAND handled
   * by the same instance also reports cancellation.
   */
  private volatile boolean cancelled;

  public Audio258537_PlaylistManager() {
    super("Audio258537_PlaylistManager");
  }

  static Playlist getPlaylist() { return currentPlaylist; }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();

    if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
      // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
      long maxFileAgeMilliSecs = intent.getLongExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

      // A missing or empty filename skips loading and is reported as ERROR_LOADING.
      if ((filename != null) && (! "".equals(filename))) {
        Playlist pl = loadPlaylist(filename, maxFileAgeMilliSecs);
        // Cancellation is checked after the load and wins over its result, so a playlist read
        // during a cancelled load is never published.
        if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (pl != null) {
          if (pl != null) {
            Intent i = new Intent();
            i.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published before the broadcast, so receivers that call getPlaylist
            // already see it.
            Audio258537_PlaylistManager.setCurrentPlaylist(pl);
            i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
          }
        } else {
          Intent i = new Intent();
          i.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS", status.name());
          i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(i);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Only the currently published playlist can be expanded, and with none the result is
      // ERROR_EXPANDING with no id.
      Playlist pl = getPlaylist();
      if (pl != null) {
        String playlistId = pl.id;
        int filesArrayResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID",
            0);
        int titlesArrayResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID",
            0);
        int descriptionsArrayResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            0);
        int trackTypeArrayResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            0);
        String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
        // The save is skipped for an empty filename. A null filename passes this test, but
        // savePlaylist then rejects it and reports ERROR_SAVING.
        boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist result = null;

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pl.id);
        } else {
          if (pl != null) {
            Resources res = getResources();
            if (res != null) {
              // A fresh expander is built for each request and kept in the field, so a CANCEL or
              // onDestroy can stop it while it is expanding.
              playlistExpander = new Playlist.PlaylistExpander(pl.id,
                                                          pl.folder);
              if (playlistExpander != null) {
                // The four arrays are read as files, titles, descriptions and track types, and
                // they are passed to expand in that same order.
                String files[] = res.getStringArray(filesArrayResId);
                String titles[] = res.getStringArray(titlesArrayResId);
                String descriptions[] = res.getStringArray(descriptionsArrayResId);
                String trackType[] = res.getStringArray(trackTypeArrayResId);
                // The metadata is copied from the current playlist, and id and folder went to the
                // constructor, so the expanded playlist keeps them.
                playlistExpander.author = pl.author;
                playlistExpander.description = pl.description;
                playlistExpander.createdAt = pl.createdAt;
                playlistExpander.version = pl.version;
                result = playlistExpander.expand(files, titles,
      descriptions, trackType).build();
              }
            }
          }
        }
        // A cancelled expander takes precedence over any result it may have produced.
        if ((playlistExpander != null) && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (result != null) {
          setStatus(PlaylistStatus.EXPANDED);
          if (result != null) {
            Intent i = new Intent();
            i.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            Audio258537_PlaylistManager.setCurrentPlaylist(result);
            i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID", result.id);
            sendBroadcast(i);
          }
          // The save runs after PLAYLIST_EXPANDED is sent, so status moves EXPANDED, then SAVING,
          // then SAVED or ERROR_SAVING.
          if (saveAfterExpanding) savePlaylist(result, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
      // With no current playlist, savePlaylist reports ERROR_SAVING.
      savePlaylist(getPlaylist(), filename);
    } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.action.CANCEL".equals(action)) {
      // Ignore. This will all be handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so the cancel takes effect while
    // the worker is still busy instead of waiting its turn. The intent still reaches
    // onHandleIntent, which ignores it.
    if ((intent != null) && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
      if (playlistExpander != null) playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags,
                                                             startId);
  }

  @Override
  public void onDestroy() {
    // Allow the playlist manager to be killed even if it's loading, as
    // long as it's not saving.
    if (status != PlaylistStatus.SAVING) {
      // A load in progress is cancelled, but a file task is left alone while saving. The expander
      // below is cancelled whatever the status.
      if ((playlistFile != null) && (playlistFile.isPending()
                                                          || playlistFile.isRunning())) playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isPending()
                                                             || playlistExpander.isRunning())) playlistExpander.cancel();
    super.onDestroy();
  }

  private Playlist loadPlaylist(String filename,
                                long maxFileAgeMilliSecs) {
    Playlist result = null;

    // A new file task per load replaces any earlier one, so a cancel always targets the current
    // task.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) try {

      // The time is taken before the load, so the file's age is measured from when loading began.
      long nowDate = System.currentTimeMillis();
      playlistFile.load(this, filename);
      // If the load was cancelled, status stays LOADING and null is returned, and the caller then
      // reports the cancellation.
      if ((! playlistFile.isCancelled()) && (! playlistFile.isFailed())) {
        long fileDate = playlistFile.lastModified;
        long fileAgeMilliSecs = nowDate - fileDate;

        // A max age of zero or less turns the check off. A negative age, meaning a file dated in
        // the future, counts as stale. Example: with max 86,400,000 and a file modified 90,000,000
        // ms ago, the status is STALE and the file is not read.
        if ((maxFileAgeMilliSecs > 0L) && ((fileAgeMilliSecs < 0L) ||
                                           (fileAgeMilliSecs > maxFileAgeMilliSecs))) {
          setStatus(PlaylistStatus.STALE);
        } else {
          result = playlistFile.read(this);
          setStatus(PlaylistStatus.FRESH);
        }
      } else if (playlistFile.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException fnfe) {
      // This catch must come before the IOException one, because FileNotFoundException is a
      // subclass of it.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return result;
  }

  /**
   * Success returns early after PLAYLIST_SAVED. Every other path falls through to ERROR_SAVING and
   * an error broadcast: a null playlist, a null or empty filename, or an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) &&
        (! "".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Keeping the task in the field while status is SAVING lets onDestroy recognise the save and
      // not cancel it.
      playlistFile = new Playlist.PlaylistFile(playlist);

      if (playlistFile != null) try {
      playlistFile.write(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent i = new Intent();
      i.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_SAVED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(i);

      return;

      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the stored status is already in place before the caller's next
   * step or broadcast.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences prefs =
      getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status is sent, so every caller sets the status before calling this. The
    // filename and id are added only when they are non-null.
    i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) i.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(i);
  }

  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  static PlaylistStatus getStatus(ContextWrapper ctx) {
    // UNKNOWN is returned until setStatus has written a value.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
      ctx.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return result;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return (getStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  /**
   * This reads the stored status, not the field, so it works from any component and not only from
   * this service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }
}
