/*
 * Shows tracks in a RecyclerView and drives their playback through a bound AudioService, keeping
 * the controls in step with it. The playlist is built from resource arrays in onCreate or
 * requested from Audio257548_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into
 * a playlist that applyPlaylist reconciles with the service's. onStart binds the service and
 * registers three receivers, and onStop undoes both; AudioServiceReceiver updates title, seek bar,
 * play/pause buttons and the paused-time blink. Shuffle and repeat modes live in shared
 * preferences and are pushed to both playlists, and the track context menu leads to sharing, a
 * track-info dialog and a permission flow for setting ringtones.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons. It is also the track-select and
 * track-menu listener that refreshList hands to PlaylistAdapter, so taps and long-presses on rows
 * come back to onTrackSelected and onCreateTrackMenu.
 */
public class Audio257548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener {
   /**
    * Set when the cache service connection reports connected and cleared on disconnect. It tracks
    * the cache connection only, not the playback one.
    */
   private boolean cacheBound;
   /**
    * Dropped to null when the cache service disconnects.
    */
   private CacheHandle cacheHandle;
   /**
    * True while the track-info dialog (id 2) should be on screen. It is saved across recreation,
    * gates the filling in onPrepareDialog, and makes onCreate load the playlist with a zero max
    * age.
    */
   boolean trackInfoShowing;
   private View trackInfoView;
   /**
    * The URL that isNewHtmlSource compares against; a live stream whose URI equals it skips
    * Downloader and shows empty info. It is saved under the key "LastBad7Html", which onCreate
    * must read back with the same spelling. Being volatile, a write from any thread is visible to
    * reads on the others.
    */
   volatile String lastBadHtml;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved with
    * the instance state and compared with R.string.no_track when playback stops or the now-playing
    * text changes.
    */
   private String statusText;
   private AudioCacheService audioCacheService;
   /**
    * Cancelled and dropped in onStop; its worker reads this activity's playlist and services
    * directly.
    */
   private Audio257548.CacheStatusTask cacheStatusTask;
   /**
    * True when the playlist comes from the playlist manager's expansion rather than straight from
    * resource arrays. It decides whether onStop saves the playlist and whether onRestart reloads
    * or re-expands it.
    */
   private boolean playlistExpandable;
   private SetRingtoneReceiver setRingtoneReceiver;
   /**
    * Track whose info the progress dialog (id 3) is fetching, non-null while a fetch is pending.
    * It is parcelled into the saved state so a recreated activity knows a fetch was under way.
    */
   AudioItem gettingTrackItem;
   /**
    * When true, the next point where both playlist and service are available starts track 0. The
    * playback connection callback and refreshList each check the flag and clear it.
    */
   private boolean refreshPending;
   /**
    * Set while the framework retains a non-configuration instance and cleared again in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Whether the options menu keeps the refresh action. Expandable playlists need it, and the
    * value is saved with the instance state.
    */
   private boolean needRefreshAction;
   /**
    * Remembers a request to show the refresh spinner that was made while refreshMenuItem was still
    * null; onCreateOptionsMenu replays it once the item exists.
    */
   private boolean refreshSpinning;
   /**
    * The refresh action, or null when the menu has not been built or the action was removed;
    * showRefreshIndicator and hideRefreshIndicator expand and collapse it.
    */
   private MenuItem refreshMenuItem;
   /**
    * This screen's playlist. After the service connects it may be replaced by the service's own
    * instance when both describe the same playlist, so later changes made through one are seen by
    * the other.
    */
   private Playlist playlist;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Receivers are registered in onStart only while null and set back to null after unregistering
    * in onStop, so each is registered at most once per start/stop cycle.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * String resource id of the app name used in share texts; -1 until onCreate resolves it.
    */
   int listeningTypeId = -1;
   private int toolbarColor;
   /**
    * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. The same
    * value serves as the permission request code, so onRequestPermissionsResult can map the answer
    * back to the request.
    */
   private int pendingRequestType = -1;
   /**
    * Playlist position the pending request applies to, -1 when none; both pending fields are set
    * and cleared together.
    */
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType;
   /**
    * Single reused Toast, so showToast replaces the text of the visible toast instead of queueing
    * new ones.
    */
   private Toast toast;
   /**
    * Colour for active controls and text; applyThemeColors overwrites the constructor's default.
    */
   private int accentColor;
   /**
    * Colour for the mode indicators in their off state. When a toolbar theme exists it is derived
    * from accentColor as the theme's inactive variant.
    */
   private int indicatorTint;
   /**
    * True between onServiceConnected and an unbind or disconnect of the playback connection.
    * audioService itself is not cleared on disconnect.
    */
   private boolean serviceBound;
   private AudioService audioService;
   /**
    * Set as soon as bindService is called, so onStart does not bind a second time before the
    * connection callback arrives; cleared together with serviceBound in onStop.
    */
   private boolean bindRequested;
   /**
    * Feature switches for the track context menu and the share action. All start true in the
    * constructor and are read by onCreateOptionsMenu, onCreateTrackMenu and onContextItemSelected.
    */
   private boolean ringtoneEnabled;
   private boolean notificationSoundEnabled;
   private boolean alarmSoundEnabled;
   private boolean shareTrackEnabled;
   private boolean shareMenuEnabled;
   private ServiceConnection playlistConnection;
   private ServiceConnection cacheConnection;
   /**
    * Phase of the paused-time blink: the next tick shows the label when true and hides it when
    * false, then flips the value.
    */
   private boolean blinkVisible;
   private BlinkTimer blinkRunner;
   private Runnable progressRunner;
   private static boolean initialized = true;
   /**
    * Shared helper used by isParentReachable.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
   /**
    * Created without a Looper argument, so it posts to the looper of the thread that constructs
    * the activity. Track-info results reach the dialogs through it.
    */
   private final Handler uiHandler = new Handler();
   /**
    * Scroll offset of the track-info dialog. onSaveInstanceState captures it, a posted scrollTo in
    * onPrepareDialog restores it, and displayTrackInfo resets it to 0 for new info.
    */
   int trackInfoScrollY;
   /**
    * Texts shown by the track-info dialog. fillShoutcastInfo writes them, onPrepareDialog shows
    * each non-empty one and hides the section of each empty one, and they survive recreation
    * through the saved state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Running fetch for the track-info dialog. It is cancelled when the progress dialog is
    * cancelled or the activity is destroyed, and cleared by displayTrackInfo.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int displayRotation;

   /**
    * Sets the defaults and builds, once per instance, the two service connections and the
    * runnables that later code posts or passes to bindService.
    */
   public Audio257548() {
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.accentColor = -536870913;
      this.indicatorTint = -536870913;
      this.serviceBound = false;
      this.bindRequested = false;
      this.ringtoneEnabled = true;
      this.notificationSoundEnabled = true;
      this.alarmSoundEnabled = true;
      this.shareTrackEnabled = true;
      this.shareMenuEnabled = true;
      this.blinkVisible = false;
      this.displayRotation = -1;
      // Playback connection used by both onStart and playTrackAt, so whichever binds first
      // receives this callback.
      this.playlistConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder, whose serviceReference yields the
            // AudioService instance.
            Audio257548.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio257548.this.serviceBound = true;
            // The seek bar is refreshed from the service's state before the playlists are
            // reconciled, so it shows whatever the service is already doing.
            Audio257548.this.updateSeekBar();
            // A service found paused starts the blinking current-time label at once, just as the
            // state receiver does on a Paused broadcast.
            if(Audio257548.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               Audio257548.this.startBlinking();
            }

            // Three cases. If the service has a non-empty playlist matching ours, ours is replaced
            // by the service's instance. If it has none or an empty one, ours is handed to it. If
            // it holds a different non-empty playlist, both sides are left untouched.
            if(Audio257548.this.playlist != null && Audio257548.this.audioService != null) {
               Playlist servicePlaylist = Audio257548.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio257548.this.playlist.isSamePlaylist(servicePlaylist)) {
                     Audio257548.this.playlist = servicePlaylist;
                     Audio257548.this.audioService.resumePosition = 0;
                     Audio257548.this.audioService.setAutoPlay(false);
                     // The adapter may still point at the old instance, so it is switched to the
                     // shared one.
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio257548.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  // In both handover paths the resume offset is reset to 0 and auto-play is turned
                  // off on the service.
                  Audio257548.this.audioService.setPlaylist(Audio257548.this.playlist);
                  Audio257548.this.audioService.resumePosition = 0;
                  Audio257548.this.audioService.setAutoPlay(false);
               }

               // A start deferred until the service was available: the connection now exists, so
               // track 0 is played and the flag cleared.
               if(Audio257548.this.refreshPending) {
                  Audio257548.this.playTrackAt(0);
                  Audio257548.this.refreshPending = false;
               }
            }

            // Indicators are redrawn once the service is there, because loadShuffleMode and
            // loadRepeatMode can fall back to service values.
            Audio257548.this.updateModeIndicators();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio257548.this.serviceBound = false;
         }
      };
      // Cache connection: on connect it asks the cache service for the file
      // "Audio257548_cache.dat"; on disconnect it drops the flag and cacheHandle.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio257548.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio257548.this.cacheBound = true;
            Audio257548.this.audioCacheService.requestCache("Audio257548_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio257548.this.cacheBound = false;
            Audio257548.this.cacheHandle = null;
         }
      };
      // Toggles the current time label while paused. INVISIBLE rather than GONE keeps the
      // label's space, so the row doesn't shift on each tick.
      this.blinkRunner = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if(Audio257548.this.currentTimeView != null) {
               if(Audio257548.this.blinkVisible) {
                  Audio257548.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio257548.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio257548.this.blinkVisible = !Audio257548.this.blinkVisible;
            }

         }
      });
      // Seek-bar ticker posted on the seek bar. It copies the service position into the bar and
      // label and re-posts itself after 1000 ms, but only while the service is playing, so a pause
      // or stop ends the chain.
      this.progressRunner = new Runnable() {
         @Override
         public final void run() {
            if(Audio257548.this.audioService != null) {
               if(Audio257548.this.seekBar != null) {
                  int position = Audio257548.this.audioService.getCurrentPosition();
                  // getCurrentPosition returns -1 when there is no position; the label then reads 0:00.
                  if(position != -1) {
                     Audio257548.this.seekBar.setProgress(position);
                     Audio257548.this.setCurrentTime(TimeFormat.format(position));
                  } else {
                     Audio257548.this.seekBar.setProgress(position);
                     Audio257548.this.setCurrentTime("0:00");
                  }

                  if(Audio257548.this.audioService.isPlaying()) {
                     Audio257548.this.seekBar.postDelayed(Audio257548.this.progressRunner, 1000L);
                  }
               }
            }

         }
      };
   }

   /**
    * Builds the toolbar menu from the stored flags. The share item is either forced into the bar
    * with a share icon or removed. The refresh item is kept and captured only when
    * needRefreshAction is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareMenuEnabled) {
         MenuItem shareItem;
         if((shareItem = menu.findItem(R.id.share)) != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         // A spinner request made before the menu existed is applied now.
         if(this.refreshSpinning) {
            this.showRefreshIndicator();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Passes false as the third argument of the base class's three-argument overload.
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Checks the submenu entries that match the stored modes each time the menu opens. For example,
    * a stored SHUFFLE checks shuffle_mode_on and a stored ONE_TRACK checks repeat_mode_single; an
    * unlisted repeat value falls back to repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      SubMenu subMenu;
      MenuItem menuItem;
      if((menuItem = menu.findItem(R.id.shuffle_mode)) != null && (subMenu = menuItem.getSubMenu()) != null) {
         menuItem = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
         if(menuItem != null) {
            menuItem.setChecked(true);
         }
      }

      if((menuItem = menu.findItem(R.id.repeat_mode)) != null && (subMenu = menuItem.getSubMenu()) != null) {
         int checkedId;
         switch(this.loadRepeatMode()) {
         case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
         case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
         case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
         default:
            checkedId = R.id.repeat_mode_off;
         }

         if((menuItem = subMenu.findItem(checkedId)) != null) {
            menuItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles toolbar actions. handled stays false for unmatched items and for the repeat entries
    * when there is no playlist, and such items go on to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled = false;
      String shareText;
      switch(menuItem.getItemId()) {
      case R.id.goto_current_track:
         // Always reports that there is no current track, whatever is playing.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // Repeat entries do nothing without a playlist and are then passed on to the base class.
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      // Shuffle entries apply even without a playlist. handled is left false, so the base class
      // also receives these items.
      case R.id.shuffle_mode_off:
         this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.stop:
         if(this.audioService != null) {
            // Stopping goes through an intent carrying the service's own stop action, sent to its
            // class with startService, rather than a direct call.
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      case R.id.share:
         // Share text comes from the service when it has a prepared track, otherwise from this
         // playlist's current item, otherwise from the app name.
         shareText = "";
         AudioItem currentItem;
         // Example: now-playing text "Song" with a remote current item gives listening_to filled
         // with "Song", then a space and the item's URI. A text equal to R.string.no_track is not
         // used.
         if(this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            if((currentItem = this.audioService.getCurrentItem()) != null && currentItem.isRemote()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            currentItem = this.playlist.getCurrentItem();
            shareText = this.buildNowPlayingText(currentItem);
         }

         // Empty text falls back to listening_to filled with the app name resolved from
         // listeningTypeId.
         if(shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.listeningTypeId)});
         }

         Intent shareIntent;
         (shareIntent = new Intent(Intent.ACTION_SEND)).setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.refresh:
         // Refresh saves the list position and rebuilds the playlist through the manager, which
         // also starts the spinner.
         this.savePlaylistState();
         this.expandPlaylist();
         Audio257548.buildEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   /**
    * Reads PLAYLIST_MODE from the preferences file named after the activity class, defaulting to
    * SEQUENTIAL. valueOf either returns a constant or throws for an unknown stored name. So the
    * fallback chain below runs only when getSharedPreferences returns null: the playlist's mode,
    * then the service's, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences preferences;
      if((preferences = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE)) != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Same scheme as loadShuffleMode for REPEAT_MODE, defaulting to OFF; a stored name that is not
    * a RepeatMode constant makes valueOf throw.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences preferences;
      if((preferences = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE)) != null) {
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Routes clicks from the control bar; a null view or an unlisted id is ignored.
    */
   @Override
   public void onClick(View view) {
      String message;
      if(view != null) {
         switch(view.getId()) {
         case R.id.indicator_shuffle:
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            if(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               message = this.getString(R.string.audio_shuffle_is_on);
               this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
               message = this.getString(R.string.audio_shuffle_is_off);
               this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
            break;
         case R.id.indicator_repeat:
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
            // step with its own toast.
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            switch(repeatMode) {
            case OFF:
               message = this.getString(R.string.repeating_current_song);
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
               break;
            case ONE_TRACK:
               message = this.getString(R.string.repeating_all_songs);
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
               break;
            case ALL_TRACKS:
               message = this.getString(R.string.repeat_is_off);
               this.setRepeatMode(Playlist.RepeatMode.OFF, message);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         // When the service holds this playlist, next goes to the service. Otherwise only the
         // local current index moves and the rows are redrawn, with no playback.
         case R.id.next:
            if(this.isPlaybackActiveForPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter;
               if((adapter = this.recyclerView.getAdapter()) != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.pause:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         case R.id.stop:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         case R.id.play:
            // Play hands this playlist to the service and asks it to play the current index (index
            // 0 when there is no playlist) with player type 0. Nothing happens while audioService
            // is null.
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.resumePosition = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
               playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               Audio257548.buildEventName();
               this.getActivityTitleForAnalytics();
            }
            break;
         // Same split as next: the service steps back when it plays this playlist, otherwise only
         // the local index moves.
         case R.id.prev:
            if(this.isPlaybackActiveForPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter;
               if((adapter = this.recyclerView.getAdapter()) != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }

   }

   /**
    * Ignores null or empty messages; otherwise reuses one Toast, so repeated mode changes replace
    * its text instead of stacking toasts.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Colours the control bar. A color of -1 means none was given, and the accent is then taken
    * from the toolbar theme's text colour, keeping the previous accent if no theme is set. Play,
    * pause, prev, next, the title and both time labels get the accent; the shuffle and repeat
    * indicators get indicatorTint.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int themeId;
         if((themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme)) != 0) {
            this.accentColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, themeId));
         }
      } else {
         this.accentColor = color;
      }

      // indicatorTint defaults to the accent and becomes the theme's inactive variant of it when a
      // toolbar theme exists.
      this.indicatorTint = this.accentColor;
      int toolbarThemeId;
      if((toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme)) != 0) {
         this.indicatorTint = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarThemeId), this.accentColor);
      }

      ImageView imageView;
      if((imageView = (ImageView)this.findViewById(R.id.play)) != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      if((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView;
      if((textView = (TextView)this.findViewById(R.id.track_title)) != null) {
         textView.setTextColor(this.accentColor);
      }

      if((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
         textView.setTextColor(this.accentColor);
      }

      if((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      if((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      if((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
         imageView.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
      }

      if((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
         imageView.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
      }

      if((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
         textView.setTextColor(this.accentColor);
      }

   }

   /**
    * Called by the adapter for a row tap; negative positions are ignored.
    */
   @Override
   public final void onTrackSelected(int position) {
      if(position >= 0) {
         this.playTrackAt(position);
         Audio257548.buildEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Builds a row's context menu. Each item's group id names the action and its item id carries
    * the row position, which onContextItemSelected reads back. Nothing is added for an invalid
    * position or a missing playlist.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem track = this.playlist.getItem(position);
         if(track != null) {
            menu.setHeaderTitle(track.title);
            // Group 6, track info, is added only when the row has a track.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Group 1, ringtone, also needs telephony; groups 2, 3 and 4 are notification sound,
         // alarm sound and share.
         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareTrackEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Dispatches on the group id and uses the item id as the playlist position. An item id of -1 or
    * an unlisted group goes to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      boolean handled;
      if(itemId != -1) {
         Intent intent;
         AudioItem track;
         switch(menuItem.getGroupId()) {
         // Groups 1 to 3 work in two steps, and each only while its feature switch is on. Without
         // write-settings permission the settings screen comes first; after that,
         // requestRingtonePermission handles storage.
         case 1:
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.requestRingtonePermission(1, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(1, itemId);
            }
            break;
         case 2:
            if(this.notificationSoundEnabled) {
               if(this.canWriteSettings()) {
                  this.requestRingtonePermission(2, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(2, itemId);
            }
            break;
         case 3:
            if(this.alarmSoundEnabled) {
               if(this.canWriteSettings()) {
                  this.requestRingtonePermission(3, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(3, itemId);
            }
            break;
         // Shares a single track: its now-playing text, or listening_to with the app name when
         // that text is empty.
         case 4:
            if(this.shareTrackEnabled) {
               if(this.playlist != null) {
                  if((track = this.playlist.getItem(itemId)) != null) {
                     String nowPlaying = this.buildNowPlayingText(track);
                     String shareText = nowPlaying.length() == 0
                           ? this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.listeningTypeId)})
                           : nowPlaying;
                     (intent = new Intent(Intent.ACTION_SEND)).setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     intent = null;
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  intent = null;
               }

               if(intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         // Stores the track and shows the progress dialog; onPrepareDialog for id 3 starts the
         // actual fetch.
         case 6:
            if(this.playlist != null) {
               if((track = this.playlist.getItem(itemId)) != null) {
                  track.type.isLiveStream();
                  this.gettingTrackItem = track;
                  this.showDialog(3);
               }
            }
            break;
         // Groups 11 and 12 download a cacheable, non-live track, with AUTOPLAY true and false
         // respectively. They call the cache service directly when it is connected, otherwise they
         // send a DOWNLOAD intent with the track URI to AudioCacheService.
         case 11:
            if(this.playlist != null) {
               if((track = this.playlist.getItem(itemId)) != null && track.isCacheable() && !track.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(track.uri, false, true);
                  } else {
                     (intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", track.uri);
                     intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", true);
                     this.startService(intent);
                  }

                  Audio257548.buildEventName();
                  this.getActivityTitleForAnalytics();
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               if((track = this.playlist.getItem(itemId)) != null && track.isCacheable() && !track.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(track.uri, false, false);
                  } else {
                     (intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", track.uri);
                     intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }
               }
            }
            break;
         // Cancelling a download needs a connected cache service; without one the item is still
         // reported handled.
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               if((track = this.playlist.getItem(itemId)) != null) {
                  this.audioCacheService.cancelDownload(track.uri);
               }
            }
            break;
         // Groups 14 and 15 both play the selected position.
         case 14:
            this.playTrackAt(itemId);
            Audio257548.buildEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrackAt(itemId);
            Audio257548.buildEventName();
            this.getActivityTitleForAnalytics();
            break;
         // Groups 16 and 17 pause or stop only when the service plays this playlist and the
         // selected row is its current track.
         case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.resumePosition = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.resumePosition = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         // Group 18 resets a track's progress. The current track of the active playlist is also
         // sought to 0, and the cached progress is cleared whenever the cache service is
         // connected. Rows are redrawn only if something changed.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.resumePosition = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                  }

                  changed = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                  changed = true;
               } else {
                  changed = false;
               }

               if(changed) {
                  RecyclerView.Adapter adapter;
                  if((adapter = this.recyclerView.getAdapter()) != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached copy, directly or through a DELETE intent when the cache service is
         // not connected.
         case 19:
            if(this.playlist != null) {
               if((track = this.playlist.getItem(itemId)) != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteItem(track.uri);
                  } else {
                     (intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", track.uri);
                     this.startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
         }

         // Every listed group counts as handled, even when its guard let nothing happen.
         handled = true;
      } else {
         handled = super.onContextItemSelected(menuItem);
      }

      return handled;
   }

   /**
    * Shows a yes/no dialog. Both buttons share one listener, which tells them apart by the which
    * value (BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2).
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Stores the pending request, then asks the user to open the system write-settings screen for
    * this package. OK starts that screen for a result with request code 50, which onActivityResult
    * picks up. Cancel, any other button and dismissal clear the pending request.
    */
   private void requestWriteSettingsPermission(int requestType, int trackIndex) {
      this.pendingRequestType = requestType;
      this.pendingTrackIndex = trackIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Audio257548.this.pendingRequestType = -1;
               Audio257548.this.pendingTrackIndex = -1;
               break;
            case -1:
               Intent settingsIntent;
               (settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)).setData(Uri.parse("package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan"));
               Audio257548.this.startActivityForResult(settingsIntent, 50);
               break;
            default:
               Audio257548.this.pendingRequestType = -1;
               Audio257548.this.pendingTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio257548.this.pendingRequestType = -1;
            Audio257548.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Second step of the ringtone flow. It stores the request and, without WRITE_EXTERNAL_STORAGE,
    * either shows a rationale dialog or requests the permission directly, using requestType as the
    * request code. With the permission already granted it sets the sound at once and clears the
    * pending request.
    */
   private void requestRingtonePermission(int requestType, int trackIndex) {
      this.pendingRequestType = requestType;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case -2:
                     Audio257548.this.pendingRequestType = -1;
                     Audio257548.this.pendingTrackIndex = -1;
                     break;
                  case -1:
                     ActivityCompat.requestPermissions(Audio257548.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio257548.this.pendingRequestType);
                     break;
                  default:
                     Audio257548.this.pendingRequestType = -1;
                     Audio257548.this.pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio257548.this.pendingRequestType = -1;
                  Audio257548.this.pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
         }
      } else {
         // Maps request types to the ringtone types setRingtoneFromTrack takes: 1 to 1, 2 to 2 and
         // 3 to 4. For example, an alarm request (3) arrives as type 4.
         switch(requestType) {
         case 1:
            this.setRingtoneFromTrack(trackIndex, 1);
            break;
         case 2:
            this.setRingtoneFromTrack(trackIndex, 2);
            break;
         case 3:
            this.setRingtoneFromTrack(trackIndex, 4);
         }

         this.pendingRequestType = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Checks the request and hands the work to SetRingtoneService. It needs mounted external
    * storage, a playlist, a valid index and a non-live track, and it refuses type 1 on devices
    * without telephony. Each failure shows a toast naming the sound type. The service receives the
    * track parcel, the playlist folder and the ringtone type.
    */
   private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else {
            AudioItem track;
            if(this.playlist.isValidIndex(trackIndex)) {
               track = this.playlist.getItem(trackIndex);
            } else {
               track = null;
            }

            if(track != null) {
               if(track.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM", track);
                  ringtoneIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  ringtoneIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(ringtoneIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Request codes 1 to 3 are the pending request types. A granted first result sets the sound for
    * pendingTrackIndex with the same 1/2/4 mapping. Pending state is cleared afterwards for every
    * code, including codes passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneFromTrack(this.pendingTrackIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneFromTrack(this.pendingTrackIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneFromTrack(this.pendingTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Back from the write-settings screen (code 50): if writing is now allowed and a request is
    * still pending, the flow continues to the storage step; otherwise the pending request is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
               this.requestRingtonePermission(this.pendingRequestType, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Below API 23 there is no runtime write-settings permission, so the answer is always true.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Treats the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
    * missing manager counts as having telephony.
    */
   private boolean hasTelephony() {
      boolean hasPhone = true;
      TelephonyManager telephonyManager;
      if((telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)) != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         hasPhone = false;
      }

      return hasPhone;
   }

   /**
    * Names ringtone types 1, 2 and 4 for messages; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String typeName;
      switch(ringtoneType) {
      case 1:
         typeName = this.getString(R.string.ringtone);
         break;
      case 2:
         typeName = this.getString(R.string.notification_sound);
         break;
      case 4:
         typeName = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return typeName;
   }

   /**
    * Sets up the controls and the list, restores saved state and starts the playlist on one of
    * three paths.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setToolbarTitle(R.string.Audio257548_activity_title);
      ViewStub stub;
      // The control bar comes from a ViewStub; if inflate returns null, the stub is hidden.
      if((stub = (ViewStub)this.findViewById(R.id.music_controls)) != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // Passing -1, View.NO_ID, leaves the inflated layout's own root id in place.
         stub.setInflatedId(-1);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button;
      if((button = (ImageButton)this.findViewById(R.id.prev)) != null) {
         button.setOnClickListener(this);
      }

      if((button = (ImageButton)this.findViewById(R.id.next)) != null) {
         button.setOnClickListener(this);
      }

      if((button = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
         button.setOnClickListener(this);
      }

      if((button = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
         button.setOnClickListener(this);
      }

      // The layout must contain R.id.recycler; the calls below and later uses of recyclerView have
      // no null check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.listeningTypeId == -1) {
         this.listeningTypeId = AppInfo.getAppNameResId(this);
      }

      boolean restoringTrackInfo;
      if(bundle != null) {
         // restoringTrackInfo is true when a fetch was pending or the info dialog was showing. It
         // makes the playlist load below ask for max age 0 instead of 86400000.
         boolean showing = this.trackInfoShowing = bundle.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = bundle.getString("LastBad7Html");
         this.gettingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         restoringTrackInfo = this.gettingTrackItem != null ? true : showing;
         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         // The restored status text goes straight back into the title view.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      // refreshPending always starts false here, whatever was saved.
      this.refreshPending = false;
      // With the manager idle, an expandable playlist is loaded from the saved JSON with a max age
      // of 86400000 ms (24 hours), or 0 when restoring track info. Otherwise the playlist is built
      // synchronously from the resource arrays with the stored modes and shown at once.
      if(!Audio257548_PlaylistManager.isActive(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio257548_track_types, R.array.Audio257548_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            this.loadPlaylist(!this.trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio257548/playlist_738428_647135_257548";
            Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio257548_track_files, R.array.Audio257548_track_titles, R.array.Audio257548_track_descriptions, R.array.Audio257548_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = this.loadShuffleMode();
            loaded.repeatMode = this.loadRepeatMode();
            loaded.className = this.getClass().getName();
            this.playlist = loaded.build();
            this.refreshList();
         }
      } else {
         // With the manager busy, a fresh start only computes expandability and a restored one
         // keeps the saved flags. The spinner is requested if the manager is expanding, and the
         // playlist itself arrives later through PlaylistManagerReceiver.
         if(bundle == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio257548_track_types, R.array.Audio257548_track_files);
         }

         if(Audio257548_PlaylistManager.isExpanding(this)) {
            this.showRefreshIndicator();
         }
      }

      // The hardware volume keys change playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display;
      if((display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()) != null) {
         this.displayRotation = display.getRotation();
      }

      // No toolbar colour is known yet, so the accent comes from the toolbar theme;
      // onToolbarSwatchReady recolours later.
      this.applyThemeColors(-1);
   }

   /**
    * Builds the managed dialogs: id 2 shows track info, id 3 is the indeterminate progress shown
    * while fetching it.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
         // onSaveInstanceState reads its scroll position.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         // OK and cancel both mark the dialog as no longer showing, so the saved state stops
         // recording it as open.
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audio257548.this.trackInfoShowing = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio257548.this.trackInfoShowing = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
         // showDialog(3) builds a fresh one. Nothing happens when no task is running.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio257548.this.trackInfoTask != null) {
                  Audio257548.this.trackInfoTask.cancel(true);
                  Audio257548.this.trackInfoTask = null;
                  Audio257548.this.gettingTrackItem = null;
                  Audio257548.this.removeDialog(3);
               }
            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   /**
    * Runs before each show of a managed dialog. For id 2 it fills the view from the trackInfo
    * fields; for id 3 it starts the fetch for gettingTrackItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Only fills while the dialog is marked showing and its view exists.
         if(this.trackInfoShowing && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // An empty title shows R.string.track_has_no_title.
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, divider and text when it has content, and
            // sets all three to GONE when it is null or empty, so empty sections take no room.
            // Artist, album, year, stream info and description all follow this pattern.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text has been laid out.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio257548.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // For id 3, a live stream is fetched with Downloader unless its URI equals lastBadHtml,
         // in which case empty info is shown at once. Other tracks read metadata from an asset or,
         // for non-assets, from the URI.
         AudioItem track = this.gettingTrackItem;
         if(track != null) {
            if(track.type.isLiveStream()) {
               if(this.isNewHtmlSource(track.uri)) {
                  this.gettingTrackItem = track;
                  Downloader.AudioLoadListener shoutcastListener = new Audio257548$16(this, track);
                  Downloader shoutcastTask = new Downloader(shoutcastListener);
                  this.trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{track.uri});
               } else {
                  // AudioTrack.empty() sends fillShoutcastInfo down its empty branch: title only,
                  // no stream block.
                  this.displayTrackInfo(track, AudioTrack.empty());
               }
            } else {
               this.gettingTrackItem = track;
               TrackInfoListener metadataListener = new Audio257548$17(this, track);
               if(track.isAsset()) {
                  AssetInfoLoader assetTask = new AssetInfoLoader(metadataListener);
                  this.trackInfoTask = assetTask;
                  try {
                     String uri = track.uri;
                     // The asset path is the playlist folder plus the URI when the folder is
                     // non-empty. For example, folder "audio" and URI "a.mp3" give "audio/a.mp3",
                     // while a null or empty folder leaves "a.mp3".
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.gettingTrackItem = null;
                     if(this.uiHandler != null) {
                        this.uiHandler.post(new Audio257548$18(this, track));
                     }
                  }
               } else {
                  LocalMetadataTask metadataTask = new LocalMetadataTask(metadataListener);
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{track.uri});
               }
            }
         } else if(this.uiHandler != null) {
            this.uiHandler.post(new Audio257548$19(this));
         }
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Marks that the instance is being retained; onPause clears the flag again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves everything onCreate reads back; the keys must match the ones used there.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if(this.gettingTrackItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
      }

      bundle.putString("LastBad7Html", this.lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
      // The scroll offset is read from the dialog's scroll view now, so the restored dialog can
      // scroll back. When the dialog is hidden, the offset is left out.
      if(this.trackInfoShowing && this.trackInfoView != null) {
         View scrollView;
         if((scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   /**
    * Reads the player type and binds the playback service if it is neither bound nor binding. Then
    * it registers whichever of the three receivers are not yet registered and refreshes the seek
    * bar.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      IntentFilter filter;
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
         // the service if it is not running.
         Intent startIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.playlistConnection, Context.BIND_AUTO_CREATE);
      }

      // Service broadcasts for state, now-playing text, position, track change and error, all
      // handled by AudioServiceReceiver.
      if(this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED");
         filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED");
         filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED");
         filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      // Results from SetRingtoneService.
      if(this.setRingtoneReceiver == null) {
         filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      // Playlist manager results: loaded, not loaded, saved, expanded and error.
      if(this.playlistManagerReceiver == null) {
         filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving. Then it cancels the cache
    * status task, unbinds, unregisters the receivers and forgets cached views.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio257548_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheStatusTask != null) {
         this.cacheStatusTask.cancel(true);
         this.cacheStatusTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.playlistConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Dropping the title view and seek bar makes the next updateSeekBar look them up again and
      // rewrite the title from the service.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshIndicator();
   }

   /**
    * Tints the control bar with the toolbar swatch. A background of -1 leaves it as is, and the
    * foreground colour becomes the accent through applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Supplies the layout for the base class; it must contain the ids that onCreate looks up.
    */
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Stores the list position and player state each time the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingInstance = false;
   }

   /**
    * True when the service holds a playlist that isSamePlaylist matches with this one; most
    * control updates require it.
    */
   private boolean isPlaybackActiveForPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Cancels any running info fetch and drops the references to the service and the pending track.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.gettingTrackItem = null;
      this.audioService = null;
   }

   /**
    * Coming back from stopped with an expandable playlist, an EXPANDED status triggers a new
    * expansion and SAVED a reload with a 24-hour max age; any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio257548_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Lower-cases "Audio" and appends "_event", giving "audio_event".
    */
   private static String buildEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Formats a track for sharing and wraps it in listening_to. With a title, the present parts of
    * artist, album and year follow in brackets; for example, title "Song", artist "Art" and album
    * "Alb" give "Song (Art, Alb)", and a remote track then gets a space and its URI appended.
    * Without a title the URI alone is used, or an empty string if there is none; a null track also
    * gives empty text.
    */
   private String buildNowPlayingText(AudioItem track) {
      String text;
      if(track != null) {
         text = track.title;
         if(text != null && text.length() > 0) {
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               text = details + ")";
            }

            if(track.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + track.uri;
            }
         } else {
            String uri = track.uri;
            if(uri != null && uri.length() > 0) {
               text = track.uri;
            } else {
               text = "";
            }
         }
      } else {
         text = "";
      }

      return this.getString(R.string.listening_to, new Object[]{text});
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio257548_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Checks reachability through the shared helper with the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Asks Audio257548_PlaylistManager to load "Audio257548_playlist.json" with the given max age
    * in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
    * broadcasts.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.action.LOAD", null, this, Audio257548_PlaylistManager.class);
      loadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio257548_playlist.json");
      loadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(loadIntent);
   }

   /**
    * The playlist is handed over through the manager's static setter before the SAVE intent is
    * sent, so it is in place when the service handles the intent.
    */
   private void savePlaylist() {
      Intent saveIntent;
      (saveIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.action.SAVE", null, this, Audio257548_PlaylistManager.class)).putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio257548_playlist.json");
      Audio257548_PlaylistManager.setPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Writes to the activity's own preferences, separate from the file holding the modes. It stores
    * the first fully visible row (-1, meaning none, is stored as 0) plus the playlist's player
    * state and current index. commit writes synchronously, and refreshList reads listIndex back.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int firstVisible;
         if((firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences;
         if((preferences = this.getPreferences(Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor;
            if((editor = preferences.edit()) != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Builds an empty playlist shell with the id, source, stored modes and class name and passes it
    * through the static setter. It then asks the manager to fill it from the four resource arrays
    * and save it as "Audio257548_playlist.json". The spinner runs until a PLAYLIST_EXPANDED or
    * ERROR_EXPANDING broadcast hides it.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio257548_PlaylistManager.class);
      Playlist.PlaylistExpander expander;
      (expander = new Playlist.PlaylistExpander(this)).id = "Audio257548/playlist_738428_647135_257548";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.loadShuffleMode();
      expander.repeatMode = this.loadRepeatMode();
      expander.className = this.getClass().getName();
      Audio257548_PlaylistManager.setPlaylist(expander.build());
      expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio257548_track_files);
      expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio257548_track_titles);
      expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio257548_track_descriptions);
      expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio257548_track_types);
      expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio257548_playlist.json");
      expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      this.showRefreshIndicator();
   }

   /**
    * Creates the adapter on first use or points the existing one at the current playlist, then
    * scrolls to the saved row.
    */
   private void refreshList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio257548));
         } else {
            PlaylistAdapter adapter;
            if((adapter = (PlaylistAdapter)this.recyclerView.getAdapter()) != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences;
         if((preferences = this.getPreferences(Context.MODE_PRIVATE)) != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         // A pending start plays track 0 when the service is stopped, or paused on another
         // playlist. Since && binds tighter than ||, the test reads stopped || (paused && other).
         // Either way the flag is cleared.
         if(this.refreshPending && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(0);
            }

            this.refreshPending = false;
         }
      }

   }

   /**
    * Sets the current index, then starts playback only if the adapter has an item at that position
    * and the service reference exists. When the service is not bound, the play intent doubles as
    * the bind intent.
    */
   private void playTrackAt(int position) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.resumePosition = 0;
         this.audioService.setAutoPlay(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", position);
         this.startService(playIntent);
         // Clearing the title view makes updateSeekBar rewrite the title from the service.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(playIntent, this.playlistConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   /**
    * Re-finds the seek bar and enables it only while the service plays this playlist. A prepared
    * track sets the maximum to the duration and fills the position and both time labels, showing
    * -1 as 0:00; it also starts the ticker when playing. An unprepared track just resets the bar
    * to 0.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlaybackActiveForPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormat.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTime(TimeFormat.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressRunner, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // User drags update the label every time but seek only while the service still plays
            // this playlist; programmatic progress changes are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio257548.this.audioService != null) {
                     if(Audio257548.this.isPlaybackActiveForPlaylist()) {
                        Audio257548.this.audioService.seekTo(progress);
                     }

                     Audio257548.this.setCurrentTime(TimeFormat.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * Stores the text in statusText first, so it is kept even when the view is not found.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Looks the label up once and keeps it; unlike the title view, onStop does not clear this
    * reference.
    */
   private void setCurrentTime(String time) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }

   }

   private void setTotalTime(String time) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }

   }

   /**
    * Shows pause while this playlist is playing and play otherwise; when both views exist, exactly
    * one of them is visible.
    */
   private void updatePlayPauseButtons(boolean playing) {
      if(playing && this.isPlaybackActiveForPlaylist()) {
         playing = true;
      } else {
         playing = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(playing) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Expands the refresh action when it exists; otherwise it records the request in
    * refreshSpinning for onCreateOptionsMenu.
    */
   private void showRefreshIndicator() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.refreshSpinning = false;
      } else {
         this.refreshSpinning = true;
      }

   }

   private void hideRefreshIndicator() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshSpinning = false;
   }

   /**
    * SHUFFLE keeps the current icon and uses the accent; SEQUENTIAL and any other value reset the
    * shuffle icon with the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton;
      if((shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
         switch(shuffleMode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies a shuffle mode to the local and service playlists, redraws the indicator, stores the
    * mode and shows the message if there is one.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         // The service playlist is reshuffled only when its order differs from the local one, or
         // when there is no local playlist. So when both are the same shared instance, the shuffle
         // done above is not repeated.
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!servicePlaylist.hasSameOrder(this.playlist):true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences preferences;
      if((preferences = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE)) != null) {
         SharedPreferences.Editor editor;
         if((editor = preferences.edit()) != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF and unlisted values use the plain repeat icon with the inactive tint. ONE_TRACK switches
    * to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both use the accent.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatView;
      if((repeatView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
         switch(repeatMode) {
         case OFF:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Sets the mode on the service and the local playlist, redraws the indicator, and stores the
    * mode in the same preferences file as the shuffle mode.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences preferences;
      if((preferences = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE)) != null) {
         SharedPreferences.Editor editor;
         if((editor = preferences.edit()) != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.loadShuffleMode());
      this.updateRepeatIndicator(this.loadRepeatMode());
   }

   private void startBlinking() {
      if(this.blinkRunner != null) {
         this.blinkRunner.start();
      }

   }

   /**
    * Stops only when the label is known, and forces it visible so a pause ending mid-blink does
    * not leave it hidden.
    */
   private void stopBlinking() {
      if(this.blinkRunner != null && this.currentTimeView != null) {
         this.blinkRunner.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Resets the bar and the current-time label to zero.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * True only when the cache service is connected, the URI is non-empty and a file exists at the
    * service's path for it.
    */
   private boolean isCachedFileAvailable(String uri) {
      return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
   }

   // True when the given URL differs from the last one that returned unusable HTML.
   private boolean isNewHtmlSource(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * Static entry point that forwards to the private displayTrackInfo.
    */
   static void showTrackInfo(Audio257548 activity, AudioItem track, AudioTrack info) {
      activity.displayTrackInfo(track, info);
   }

   /**
    * Clears the fetch state at once. The dialog swap is posted to the UI handler, where it removes
    * the progress dialog, fills the fields, resets the scroll and shows the info dialog.
    */
   private void displayTrackInfo(final AudioItem track, final AudioTrack info) {
      this.trackInfoTask = null;
      this.gettingTrackItem = null;
      if(this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
               Audio257548.this.removeDialog(3);
               Audio257548.this.fillShoutcastInfo(track, info);
               Audio257548.this.trackInfoScrollY = 0;
               Audio257548.this.trackInfoShowing = true;
               Audio257548.this.showDialog(2);
               Audio257548.this.isNewHtmlSource(track.uri);
            }
         });
      }

   }

   /**
    * Compared by identity with AudioTrack.empty(), so only that instance counts as empty.
    */
   private void fillShoutcastInfo(AudioItem track, AudioTrack info) {
      if(info != null && info != AudioTrack.empty()) {
         // With info, the title becomes the track title, a blank line and the stream's song title
         // when that is non-empty. The stream block lists status (0 offline, anything else
         // online), current and unique listeners, peak, maximum and bitrate, one per line.
         String separator = System.getProperty("line.separator");
         if(info.getSongTitle().length() > 0) {
            this.trackInfoTitle = track.title + separator + separator + info.getSongTitle();
         } else {
            this.trackInfoTitle = track.title;
         }

         this.trackInfoShoutcast = new StringBuilder()
               .append(info.status != 0
                     ? this.getString(R.string.metadata_status_online)
                     : this.getString(R.string.metadata_status_offline))
               .append(separator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
      } else {
         this.trackInfoTitle = track.title;
         this.trackInfoShoutcast = "";
      }

      // Artist, album and year are always emptied, so their dialog sections are hidden; the
      // description comes from the track.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = track.description;
   }

   /**
    * Reconciles a newly delivered playlist with the service's before handing it over. If the
    * service's playlist is neither equal to this screen's current one nor the same playlist as the
    * new one, nothing is handed over. If it equals the current one, only the player state is
    * copied. With no service playlist, the new one is handed over directly.
    */
   private void applyPlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.checkState();
            if(!servicePlaylist.isEqualTo((Object)this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's index is trusted only if the item there is the service's current
               // item. Otherwise the current item is searched in the new playlist by item, then by
               // URI. For example, a service index 4 whose item no longer matches, with the
               // current item found at 7, makes 7 the new current index; a miss leaves the new
               // playlist's index unchanged.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         // In every handover path the resume offset is reset to 0.
         this.audioService.resumePosition = 0;
      }

   }

   /**
    * Background pass that reconciles cache records with the files on disk and with playback. Its
    * activity field must be set before execute, since every step reads through it. The loops stop
    * early once the task is cancelled, and onPostExecute redraws the list when anything changed.
    */
   final class CacheStatusTask extends AsyncTask {
      Audio257548 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if(this.activity.playlist != null && this.activity.audioCacheService != null) {
            // checkFiles and autoDownload come from the static CacheSettings switches.
            boolean checkFiles = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               boolean active = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // With another playlist active, currentItem is AudioItem.empty() and active is
               // false, so the status-setting step at the end of the loop is skipped.
               AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if(track != null) {
                     String uri = track.uri;
                     boolean isCurrent = AudioItem.areSame(track, currentItem);
                     if(this.activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        // A set cached flag is cleared when file checks are off or the file is
                        // missing. For example, checks on with the file present keep it, while
                        // checks off always clear it.
                        if(cacheItem.cached && !(checkFiles && this.activity.isCachedFileAvailable(uri))) {
                           this.activity.audioCacheService.setCached(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items are downloaded without autoplay when auto-download is on.
                        // Rows marked PLAYING or STREAMING that are not the active current track
                        // drop back to STOPPED.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(track.isCacheable() && !track.type.isLiveStream()) {
                              this.activity.audioCacheService.download(track.uri, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The active current track is marked STREAMING, PLAYING or PAUSED from the
                     // service state; a stopped service leaves its record as it is.
                     if(active && isCurrent) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without the playback service, only the cached-flag check runs.
               int count = this.activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if(track != null) {
                     String uri = track.uri;
                     if(this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).cached && !(checkFiles && this.activity.isCachedFileAvailable(uri))) {
                        this.activity.audioCacheService.setCached(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            if(this.activity.playlist != null) {
               AudioCacheService service = this.activity.audioCacheService;
            }

            changed = false;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object result) {
         // Skips redrawing when the task was cancelled or nothing changed.
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter;
            if((adapter = this.activity.recyclerView.getAdapter()) != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Turns playlist manager broadcasts into screen state.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean updateService = true;
         String action = intent.getAction();
         if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before this.playlist is replaced. The service gets the loaded playlist only
            // when it exists and holds either no playlist or one that matches the old local
            // playlist.
            if(Audio257548.this.audioService == null
                  || Audio257548.this.audioService.getPlaylist() != null && !Audio257548.this.audioService.getPlaylist().isSamePlaylist(Audio257548.this.playlist)) {
               updateService = false;
            }

            // The stored modes override whatever the loaded playlist carried.
            Playlist.RepeatMode repeatMode = Audio257548.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio257548.this.loadShuffleMode();
            Playlist loaded = Audio257548_PlaylistManager.getPlaylist();
            if(loaded != null) {
               Audio257548.this.playlist = loaded;
               Audio257548.this.playlist.repeatMode = repeatMode;
               Audio257548.this.playlist.shuffleMode = shuffleMode;
               // applyPlaylist hands the playlist over when its own checks pass; updateService
               // separately decides the second handover below.
               Audio257548.this.applyPlaylist(Audio257548.this.playlist);
               Audio257548.this.refreshList();
               Audio257548.this.updateModeIndicators();
               // A loaded playlist is saved again right away.
               Audio257548.this.savePlaylist();
               if(updateService) {
                  Audio257548.this.audioService.setPlaylist(Audio257548.this.playlist);
                  Audio257548.this.audioService.resumePosition = 0;
               }

               Audio257548.this.updateSeekBar();
               if(Audio257548.this.audioService != null && Audio257548.this.isPlaybackActiveForPlaylist()
                     && Audio257548.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio257548.this.startBlinking();
               }
            }
         } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio257548.this.expandPlaylist();
         } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio257548.this.audioService == null
                  || Audio257548.this.audioService.getPlaylist() != null && !Audio257548.this.audioService.getPlaylist().isSamePlaylist(Audio257548.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio257548.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio257548.this.loadShuffleMode();
            Playlist expanded = Audio257548_PlaylistManager.getPlaylist();
            if(expanded != null) {
               Audio257548.this.playlist = expanded;
               Audio257548.this.playlist.repeatMode = repeatMode;
               Audio257548.this.playlist.shuffleMode = shuffleMode;
               Audio257548.this.applyPlaylist(Audio257548.this.playlist);
               Audio257548.this.refreshList();
               Audio257548.this.updateModeIndicators();
               if(updateService) {
                  Audio257548.this.audioService.setPlaylist(Audio257548.this.playlist);
                  Audio257548.this.audioService.resumePosition = 0;
               }
            }

            Audio257548.this.hideRefreshIndicator();
         } else if(!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257548.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_EXPANDING:
                  Audio257548.this.hideRefreshIndicator();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Applies playback broadcasts to the controls, but only while the service plays this playlist;
    * broadcasts during another playlist are dropped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio257548.this.isPlaybackActiveForPlaylist()) {
            if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE");
               intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
               // The STATE extra must be a PlaybackState name; valueOf throws otherwise, including
               // for null.
               switch(AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the title and the pause button and zeroes the progress before the
               // track starts.
               case Preparing:
                  if(Audio257548.this.audioService != null) {
                     Audio257548.this.setTrackTitle(Audio257548.this.audioService.getNowPlayingText());
                  }

                  Audio257548.this.updatePlayPauseButtons(true);
                  Audio257548.this.stopBlinking();
                  if(Audio257548.this.seekBar != null) {
                     Audio257548.this.seekBar.setProgress(0);
                  }

                  Audio257548.this.setCurrentTime("0:00");
                  break;
               // Stopped zeroes the progress, shows play and blanks the title unless it already
               // reads R.string.no_track.
               case Stopped:
                  Audio257548.this.resetProgress();
                  Audio257548.this.updatePlayPauseButtons(false);
                  Audio257548.this.stopBlinking();
                  if(Audio257548.this.statusText != null && !Audio257548.this.statusText.equals(Audio257548.this.getString(R.string.no_track))) {
                     Audio257548.this.setTrackTitle("");
                  }
                  break;
               // Playing goes through updateSeekBar, which reads the duration and restarts the
               // ticker.
               case Playing:
                  Audio257548.this.updateSeekBar();
                  Audio257548.this.updatePlayPauseButtons(true);
                  Audio257548.this.stopBlinking();
                  break;
               // Paused keeps the position and blinks the time label.
               case Paused:
                  Audio257548.this.updatePlayPauseButtons(false);
                  Audio257548.this.startBlinking();
                  break;
               default:
                  break;
               }

               // Rows are redrawn after every state change; recyclerView must exist here.
               RecyclerView.Adapter adapter = Audio257548.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED".equals(action)) {
               // Position updates need the seek bar held in seekBar, which onStop clears until
               // updateSeekBar finds it again.
               if(Audio257548.this.seekBar != null) {
                  int position = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION", 0);
                  Audio257548.this.seekBar.setProgress(position);
                  Audio257548.this.setCurrentTime(TimeFormat.format(position));
               }
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlaying = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT");
               // Empty text becomes R.string.no_track. While the service is stopped, new text is
               // blanked unless the title already reads no_track; for example, with status "Song"
               // and a stopped service, the title is cleared.
               if(nowPlaying != null && nowPlaying.length() != 0) {
                  if(Audio257548.this.audioService != null && Audio257548.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio257548.this.statusText != null
                        && !Audio257548.this.statusText.equals(Audio257548.this.getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               } else {
                  nowPlaying = Audio257548.this.getString(R.string.no_track);
               }

               Audio257548.this.setTrackTitle(nowPlaying);
            } else if(!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED".equals(action)
                  && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio257548.this.setTrackTitle(errorMessage);
               }
            }
         }

      }
   }
}
