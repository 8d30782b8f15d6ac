/*
 * Loads, expands and saves a playlist on the IntentService worker thread, chosen by the LOAD,
 * EXPAND and SAVE intent actions. The latest playlist lives in a static cache that other code
 * reads through getPlaylist, and EXPAND and SAVE act on whatever is cached, so a LOAD or
 * setPlaylist must come first. Each step writes its status to SharedPreferences, which lets the
 * static isRunning, isSaving and isExpanding checks answer from any context, and each outcome goes
 * out as a broadcast. A CANCEL action is caught in onStartCommand on the main thread; it marks the
 * current loader or expander cancelled and stops the service.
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

public class Audio257526_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives each service instance. It is written on the worker thread and read by
    * callers of getPlaylist.
    */
   private static Playlist cachedPlaylist = null;
   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistFile loader;
   /**
    * Set only by CANCEL and never cleared within this instance.
    */
   private volatile boolean cancelled;

   static Playlist getPlaylist() {
      return cachedPlaylist;
   }

   /**
    * Returns null when the file is stale, missing or unreadable, with the matching status set. A
    * cancelled load also returns null but leaves the status unchanged.
    */
   private Playlist loadPlaylist(String fileName, long maxAge) {
      Playlist pl = null;
      // Replacing loader on each call lets a CANCEL reach the task that is running now.
      this.loader = new Playlist.PlaylistFile();
      if(this.loader != null) {
         try {
            // Age is measured from when the load started.
            long startTime = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(this.loader.isCancelled() || this.loader.isFailed()) {
               if(this.loader.isFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            // A non-positive maxAge accepts a stored playlist of any age
            long age = startTime - this.loader.lastModified;
            if(maxAge > 0L && (age < 0L || age > maxAge)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            pl = this.loader.read(this);
            // FRESH is set only after read has returned.
            this.setStatus(PlaylistStatus.FRESH);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return pl;
   }

   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager", Context.MODE_PRIVATE);
      // With no stored status, or no preferences, the result is UNKNOWN.
      if(prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static void setPlaylist(Playlist playlist) {
      cachedPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty file name, or a failed write all reach ERROR_SAVING and an
    * error broadcast; only a successful write returns early with SAVED.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistFile(playlist);
         if(this.loader == null) {
            return;
         }
         try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(savedIntent);
            return;
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so a status check right after this call sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }

   }

   /**
    * The broadcast carries the current status, so each caller calls setStatus before this.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(intent);
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isRunning(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // EXPANDING also counts as saving, as well as running.
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   public Audio257526_PlaylistManager() {
      super("Audio257526_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A pending or running load is marked cancelled, except while the status is SAVING, when
      // loader holds the write task.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, one day.
            long maxAge = intent.getLongExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist pl = this.loadPlaylist(fileName, maxAge);
               // Cancellation is checked first, so it wins over any loaded result.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               } else if(pl != null) {
                  Intent loaded = new Intent();
                  loaded.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loaded.addCategory(Intent.CATEGORY_DEFAULT);
                  // The cache is set before the broadcast so receivers can read it through
                  // getPlaylist.
                  cachedPlaylist = pl;
                  loaded.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", fileName);
                  this.sendBroadcast(loaded);
               } else {
                  Intent notLoaded = new Intent();
                  notLoaded.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                  // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                  notLoaded.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS", this.status.name());
                  notLoaded.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", fileName);
                  this.sendBroadcast(notLoaded);
               }
            } else {
               // A missing or empty file name fails at once, without touching the cache.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the cached playlist; if there is none, the result is
            // ERROR_EXPANDING with no playlist id.
            Playlist current = cachedPlaylist;
            if(current != null) {
               String playlistId = current.id;
               // All four array resource ids must be supplied; the default of 0 is not a valid
               // resource id.
               int filesResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
               // An empty file name turns saving off. A null one still reads the flag, and a later
               // save then ends in ERROR_SAVING.
               boolean saveAfterExpanding = "".equals(fileName)?false:intent.getBooleanExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expanded = null;
               Resources resources;
               // A CANCEL that arrived before this point skips expansion; the check below then
               // finds expander null, and with expanded null it broadcasts ERROR_EXPANDING as
               // well.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
               } else if(current != null && (resources = this.getResources()) != null) {
                  this.expander = new Playlist.PlaylistExpander(current.id, current.folder);
                  if(this.expander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     // Playlist metadata is copied onto the expander so that the built playlist
                     // keeps it.
                     this.expander.author = current.author;
                     this.expander.description = current.description;
                     this.expander.createdAt = current.createdAt;
                     this.expander.version = current.version;
                     expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }

               // Checked after expand returns, so a cancel during expansion discards its result.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the cache before the broadcast, so receivers
                  // read it through getPlaylist.
                  cachedPlaylist = expanded;
                  expandedIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.sendBroadcast(expandedIntent);
                  // Saving comes after the expanded broadcast, so the status moves from EXPANDED
                  // to SAVING and then to SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            Playlist current = cachedPlaylist;
            String filename = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME");
            // SAVE writes whatever playlist is cached at this moment.
            this.savePlaylist(current, filename);
         } else {
            "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.action.CANCEL".equals(action);
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancellation is handled here so it does not wait behind queued work
      if(intent != null && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         // The flag is set directly on the main thread while onHandleIntent may still be working.
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // stopSelf ends the service once its queue is done; the intent is still passed on below.
         this.stopSelf();
      }

      // The CANCEL intent is queued as usual, and onHandleIntent takes no action for it.
      return super.onStartCommand(intent, flags, startId);
   }
}
