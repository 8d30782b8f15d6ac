/*
 * Runs a screen that lists one fixed set of audio tracks and drives playback through a bound
 * AudioService, with play, pause, seek, shuffle and repeat controls. The track list is built
 * straight from resource arrays, or else loaded, expanded and saved by
 * Audio257526_PlaylistManager, which reports back by broadcast. The activity and that manager pass
 * Playlist objects to each other through the manager's static setPlaylist and getPlaylist. Service
 * broadcasts drive the title, seek bar and buttons, and a one-second poll advances the seek bar
 * while a track plays. Long-pressing a row opens a menu whose ringtone, notification and alarm
 * actions pass write-settings and storage permission checks before SetRingtoneService is started.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Serves as the click listener for every control button and, through the adapter built in
 * refreshList, as the PlaylistAdapter's listener for row taps and long-press menus. Most work runs
 * on the main thread; only CacheSyncTask.doInBackground and the track-info loaders run elsewhere,
 * and their results come back through onPostExecute or the handler.
 */
public class Audio257526 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener {
   
   /**
    * These three codes double as runtime-permission request codes and as the values held in
    * pendingPermissionRequest, so onRequestPermissionsResult can tell which sound type was wanted.
    * Each maps to one RingtoneManager type in handleStoragePermission.
    */
   private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
   private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
   /**
    * Marks the return from the system write-settings screen in onActivityResult. It must differ
    * from 1 to 3 because those codes travel through a different callback with a different meaning.
    */
   private static final int REQUEST_WRITE_SETTING_PERMISSION = 50;
   
   /**
    * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Id 3 is the spinner
    * shown while metadata is fetched, and id 2 is the info dialog that replaces it.
    */
   private static final int TRACK_INFO_DIALOG_ID = 2;
   private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
   
   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the largest age of a saved playlist that
    * startPlaylistLoad asks the manager to accept, in onCreate and in onRestart.
    */
   private static final long ONE_DAY_MILLIS = 86400000L;
   
   /**
    * Name of the shared-preferences file holding the shuffle and repeat modes as enum names. It is
    * separate from the getPreferences store, which savePlaybackPosition and refreshList use for
    * the scroll index and player state.
    */
   private static final String PREFS_NAME =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity";
   
   /**
    * Extra keys put on intents sent to the audio service, and read back from the extras of its
    * broadcasts in AudioServiceReceiver.
    */
   private static final String PLAYER_TYPE =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE";
   private static final String TRACK_INDEX =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX";
   private static final String EXTRA_STATE =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE";
   private static final String EXTRA_SEEK_POSITION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION";
   private static final String EXTRA_NOW_PLAYING_TEXT =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT";
   private static final String EXTRA_ERROR_MESSAGE =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE";
   private static final String EXTRA_FROM_URI =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI";
   private static final String EXTRA_AUTOPLAY =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY";
   
   /**
    * Actions sent to AudioCacheService by startService when no bound cache service is available.
    * Download is used by context groups 11 and 12, and delete by group 19.
    */
   private static final String CACHE_DOWNLOAD_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD";
   private static final String CACHE_DELETE_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE";
   
   /**
    * A broadcast reaches SetRingtoneReceiver only if its action equals one of these two strings,
    * because onStart registers that receiver with exactly these actions.
    */
   private static final String RINGTONE_SET_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET";
   private static final String RINGTONE_ERROR_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR";
   
   /**
    * Actions that PlaylistManagerReceiver is registered for in onStart. The receiver compares each
    * incoming action with these constants to choose its branch.
    */
   private static final String PLAYLIST_LOADED_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_NOT_LOADED_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_SAVED_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String PLAYLIST_EXPANDED_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_ERROR_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.broadcast.ERROR";
   
   /**
    * Extra key that carries the playlist file name. Load, save and expand requests all send the
    * same PLAYLIST_FILENAME, so they work on one stored list.
    */
   private static final String PLAYLIST_FILENAME_EXTRA =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME";
   private static final String PLAYLIST_FILENAME = "Audio257526_playlist.json";
   /**
    * Id stamped on every playlist this class builds, whether from resources in onCreate or as the
    * skeleton handed over in expandPlaylist.
    */
   private static final String PLAYLIST_ID = "Audio257526/playlist_738428_647135_257526";
   
   /**
    * Keys in the PREFS_NAME store. Their values are enum names that getPlaylistMode and
    * getRepeatMode turn back into enums with valueOf.
    */
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE = "REPEAT_MODE";
   
   /**
    * Bundle keys written by onSaveInstanceState and read back in onCreate, so track-info and
    * refresh state survive recreation of the activity.
    */
   private static final String STATUS_TEXT = "StatusText";
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String LAST_BAD7_HTML = "LastBad7Html";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";
   
   /**
    * Keys in the activity's own getPreferences store, written by savePlaybackPosition. Only
    * LIST_INDEX is read back, by refreshList, to restore the scroll position.
    */
   private static final String LIST_INDEX = "listIndex";
   private static final String PLAYER_STATE = "playerState";
   private static final String CURRENT_TRACK = "currentTrack";
   
   /**
    * Playback broadcasts from the audio service. AudioServiceReceiver is registered for all five
    * in onStart.
    */
   private static final String STATE_CHANGED_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED";
   private static final String POSITION_CHANGED_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED";
   private static final String NOW_PLAYING_TEXT_CHANGED_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String TRACK_CHANGED_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED";
   private static final String AUDIO_ERROR_ACTION =
      "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR";
   
   /**
    * Static, so every instance of this activity shares one helper. It is used only by
    * isParentReachable.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
   
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, even when the title view is missing. It is saved in the
    * instance state and compared with the no_track string to decide whether a stopped player
    * blanks the title.
    */
   private String statusText;
   
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   
   /**
    * When true, the next refreshList or service connection starts track 0 and then clears it.
    * onCreate resets it to false.
    */
   private boolean pendingPlayRefresh;
   /**
    * Becomes true in onRetainCustomNonConfigurationInstance and false again in the following
    * onPause.
    */
   private boolean retainingInstance;
   /**
    * True while the track-info dialog is on screen. It is set in showTrackInfo and cleared by that
    * dialog's OK button or by cancelling it; onPrepareDialog fills the dialog only while it is
    * true.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * The item whose metadata is being fetched; non-null means a lookup was requested or is
    * running. It is parcelled under GETTING_TRACK_INFO so onCreate can tell that a lookup was
    * under way.
    */
   AudioItem pendingTrackItem;
   /**
    * Compared with a track URI in isNewErrorHtml to decide whether a live stream's metadata should
    * be fetched. It is volatile, so a write on any thread is seen by the others.
    */
   volatile String lastErrorHtml;
   /**
    * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState,
    * reapplied in onPrepareDialog and reset to 0 in showTrackInfo.
    */
   int trackInfoScrollY;
   /**
    * Texts shown in the info dialog. An empty or null value hides that section, and all of them
    * are saved in the instance state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The metadata lookup in progress. It is cancelled when the spinner is cancelled or the
    * activity is destroyed, and cleared in showTrackInfo.
    */
   TrackInfoTask trackInfoTask;
   
   /**
    * -1 means no permission flow is waiting. Otherwise these hold the request code and row
    * position to resume once a permission or the write-settings screen answers.
    */
   private int pendingPermissionRequest = -1;
   private int pendingItemIndex = -1;
   
   /**
    * The list on screen. It stays null until resources or a manager broadcast supply one, and
    * onServiceConnected may swap it for the service's own instance of the same playlist.
    */
   private Playlist playlist;
   /**
    * True when the track resources need the playlist manager to expand them. In that case the list
    * is loaded and saved through the manager rather than built in place.
    */
   private boolean playlistExpandable;
   
   private PlayerType playerType = PlayerType.STREAM;
   
   private CacheHandle trackCache;
   
   /**
    * Only cancelled and cleared here, in onStop.
    */
   private CacheSyncTask cacheTask;
   
   /**
    * Set in onServiceConnected and cleared in onDestroy. Every use checks for null first, since
    * broadcasts and clicks can arrive before the binding completes.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   
   /**
    * Each receiver is non-null exactly while it is registered. onStart creates and registers them,
    * and onStop unregisters them and sets them back to null.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   
   /**
    * Created once and reused by showToast, so a new message replaces the one on screen instead of
    * queueing behind it.
    */
   private Toast toast = null;
   
   /**
    * Starting tints, kept only when the theme yields no toolbar style. applyThemeColors overwrites
    * both, and the indicators use activeTint for an enabled mode and inactiveTint otherwise.
    */
   private int activeTint = -536870913;
   private int inactiveTint = -536870913;
   
   /**
    * serviceBinding is set when bindService is called, and serviceBound is set when the connection
    * arrives. onStart binds only when both are false, so a pending bind isn't repeated; onStop
    * clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheBound;
   
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView titleView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   
   /**
    * Feature switches for the long-press menu, read both when the menu is built and when an item
    * is handled.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   
   /**
    * refreshMenuItem is non-null only while the options menu shows a refresh item.
    * progressWhenReady remembers a spinner request made before that item existed. refreshNeeded
    * decides whether the refresh item stays in the menu at all.
    */
   private MenuItem refreshMenuItem;
   private boolean progressWhenReady;
   private boolean refreshNeeded;
   private boolean shareActionEnabled = true;
   
   /**
    * -1 until onCreate reads the display rotation.
    */
   private int lastRotation = -1;
   
   /**
    * -1 until onCreate resolves the resource id of the app's name. That name is the share-text
    * fallback when no track text is available.
    */
   int appNameResId = -1;
   
   /**
    * Created while the activity is constructed on the main thread, so posted work runs on that
    * thread. Track-info callbacks use it to touch dialogs and views.
    */
   private final Handler handler = new Handler();
   private boolean blinkVisible = false;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      
      super.onCreate(savedInstanceState);
      
      // Inflates the music controls into the stub. With NO_ID the inflated root keeps the id from
      // its own layout instead of taking one from the stub, and onToolbarSwatchReady later looks
      // up R.id.music_controls to colour it.
      setToolbarTitle(R.string.Audio257526_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
            stub.setVisibility(View.GONE);
      }
      // Each control lookup tolerates a missing view and keeps any view already cached, so a
      // layout without some buttons still works.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton rewButton = (ImageButton) findViewById(R.id.prev);
      if (rewButton != null) {
         rewButton.setOnClickListener(this);
      }
      ImageButton ffwdButton = (ImageButton) findViewById(R.id.next);
      if (ffwdButton != null) {
         ffwdButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      
      // No null check here: the layout must contain R.id.recycler, or the next call throws a
      // NullPointerException.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Use this setting to improve performance if you know that changes in content
      // do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);
      // Use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      if (appNameResId == -1) {
         appNameResId = AppInfo.getAppNameResId(this);
      }
      
      // Restore saved track information.
      boolean gettingTrackInfo = false;
      // Restores track-info and refresh state. A non-null parcelled item means a lookup was under
      // way; here it only lowers the age of saved list accepted below to 0.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         lastErrorHtml = savedInstanceState.getString(LAST_BAD7_HTML);
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         if (pendingTrackItem != null) {
            gettingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL, 0);
         statusText = savedInstanceState.getString(STATUS_TEXT);
         // Puts the last status text back in the title view before any service broadcast arrives.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
         refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
      
      pendingPlayRefresh = false;
      
      // If the manager isn't already working for this screen, choose how to get the list. If it is
      // running, a broadcast will deliver the list and only the flags are set.
      if (!Audio257526_PlaylistManager.isRunning(this)) {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio257526_track_types,
            R.array.Audio257526_track_files);
         if (playlistExpandable) {
            // Keeps the refresh item in the options menu. The list stays null until
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives at PlaylistManagerReceiver.
            refreshNeeded = true;
            // Accept a saved list up to one day old unless track info is being restored.
            long availableDelay = (!showingTrackInfo && !gettingTrackInfo) ? ONE_DAY_MILLIS : 0L;
            // For example, on a fresh start the delay is 86,400,000 ms, so a saved list up to a
            // day old is used. While the info dialog or a lookup is being restored, a maximum age
            // of 0 is sent instead.
            startPlaylistLoad(availableDelay);
         }
         else {
            // Build the list straight from resources.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // The builder returned by fromResources takes the id, source, shuffle and repeat modes
            // from preferences, and this class name. build then produces the playlist that
            // refreshList hands to a new adapter.
            expander.id = PLAYLIST_ID;
            Playlist.PlaylistExpander builder = expander.fromResources(this,
               R.array.Audio257526_track_files,
               R.array.Audio257526_track_titles,
               R.array.Audio257526_track_descriptions,
               R.array.Audio257526_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = getRepeatMode();
            builder.className = getClass().getName();
            playlist = builder.build();
            refreshList();
         }
      }
      else {
         // Without saved state, the flags are recomputed from resources. With saved state, the
         // values restored above are kept.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio257526_track_types,
               R.array.Audio257526_track_files);
            refreshNeeded = playlistExpandable;
         }
         // If the manager is mid-expansion, request the spinner. The menu doesn't exist yet, so
         // showRefreshIcon only sets progressWhenReady and onCreateOptionsMenu shows it later.
         if (Audio257526_PlaylistManager.isExpanding(this)) {
            showRefreshIcon();
         }
      }
      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // Load ads.
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, adLayout);
      
      // Notice orientation changes.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // The rotation is only recorded here.
      if (display != null) {
         lastRotation = display.getRotation();
      }
      
      // -1 makes applyThemeColors take its tint from the toolbar theme. onToolbarSwatchReady may
      // tint the controls again later with a body colour.
      applyThemeColors(-1);
   }
   
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            // Play hands this playlist to the service first, so the TRACK_INDEX sent with it
            // refers to this list. The index is the playlist's current index, or 0 when no list
            // exists yet; resumePosition 0 starts the track from its beginning.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               Intent playing = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
               playing.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
               playing.putExtra(PLAYER_TYPE, 0);
               startService(playing);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass()));
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
            }
         }
         else if (id == R.id.prev) {
            // If the service is playing this list, the service moves to the previous track.
            // Otherwise only the local current index moves, and the adapter redraws to mark the
            // new current row without starting playback.
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, this,
                  audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
               if (listAdapter != null) {
                  listAdapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass()));
            }
            else if (playlist != null) {
               // Same split as previous: the service advances its own list, otherwise the local
               // index moves with reason MANUAL.
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
               if (listAdapter != null) {
                  listAdapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so one tap switches between the two
            // modes and toasts the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            }
            else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, saving the mode and showing a
            // toast each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }
   
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
   
   @Override
   protected void onStart() {
      
      super.onStart();
      
      // Check player setting preference.
      playerType = PodcastPreferences.getPlayerType(this);
      
      // Bind to player.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         // The START action and a PLAYER_TYPE extra of 0 go on the bind intent. BIND_AUTO_CREATE
         // creates the service if needed, and audioService is only set once
         // playerConnection.onServiceConnected runs.
         Intent intent = new Intent(
            "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START",
            null, // data
            this, // context
            AudioService.class);
         intent.putExtra(PLAYER_TYPE, 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Create audio service receiver.
      if (audioServiceReceiver == null) {
         // Registered here and unregistered in onStop, so service broadcasts update the screen
         // only while it is started. The filter includes CATEGORY_DEFAULT along with the five
         // actions.
         IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
         filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
         filter.addAction(POSITION_CHANGED_ACTION);
         filter.addAction(TRACK_CHANGED_ACTION);
         filter.addAction(AUDIO_ERROR_ACTION);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }
      
      // Create set ringtone service receiver.
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
         filter.addAction(RINGTONE_ERROR_ACTION);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }
      
      // Create playlist manager service receiver.
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
         filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
         filter.addAction(PLAYLIST_SAVED_ACTION);
         filter.addAction(PLAYLIST_EXPANDED_ACTION);
         filter.addAction(PLAYLIST_ERROR_ACTION);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }
      
      // Set up init of seekbar and buttons.
      updateSeekBar();
   }
   
   @Override
   protected void onUserLeaveHint() {
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Flags that the activity is being recreated with retained state. onPause clears the flag
      // again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   protected void onResume() {
      super.onResume();
   }
   
   @Override
   protected void onPause() {
      super.onPause();
      // Stores the first fully visible row and the playlist's state each time the screen leaves
      // the foreground.
      savePlaybackPosition();
      retainingInstance = false;
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The item is saved only while a lookup is pending. Its presence on restore is what onCreate
      // reads as a lookup that was under way.
      if (pendingTrackItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
      }
      outState.putString(LAST_BAD7_HTML, lastErrorHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll offset is read from the live dialog before saving, and only while it is shown.
      // Otherwise the last stored trackInfoScrollY is kept but not written.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }
   
   @Override
   protected void onStop() {
      
      super.onStop();
      
      // Save the playlist if it may have changed.
      if (playlistExpandable) {
         if (!Audio257526_PlaylistManager.isSaving(this)) {
            savePlaylist();
         }
      }
      
      // Stop cache sync task.
      if (cacheTask != null) {
         // cancel(true) may interrupt the background thread. Clearing the field keeps the
         // cancelled task from being reused.
         cacheTask.cancel(true);
         cacheTask = null;
      }
      
      // Unbind from player.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      
      // Destroy audio service receiver?
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      
      // Destroy set ringtone service receiver?
      if (setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      
      // Destroy playlist manager service receiver?
      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      
      // Forget what we've found out about the player.
      titleView = null;
      seekBar = null;
      hideRefreshIcon();
   }
   
   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Stops a running metadata lookup so its callback won't try to show dialogs on a destroyed
      // activity.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      // Coming back from the write-settings screen: if the app may now write settings, the stored
      // sound request continues with the storage check. Otherwise the pending request is dropped.
      if (requestCode == REQUEST_WRITE_SETTING_PERMISSION) {
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
               handleStoragePermission(pendingPermissionRequest, pendingItemIndex);
            }
         }
         else {
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, resultData);
   }
   
   /**
    * Stores the request and row first, because the rationale dialog and the permission result both
    * run later and read these fields. With permission already granted it sets the sound at once
    * and clears both.
    */
   private void handleStoragePermission(final int requestCode, final int position) {
      pendingPermissionRequest = requestCode;
      pendingItemIndex = position;
      // Check if the Storage permission has been granted
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
         switch (requestCode) {
         case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }
         pendingPermissionRequest = -1;
         pendingItemIndex = -1;
         return;
      }
      // Check if we should show permission rationale.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         String message = getString(R.string.file_save_permission_request);
         DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionRequest = -1;
                     pendingItemIndex = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio257526.this,
                           new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                           pendingPermissionRequest);
                     break;
                  default:
                     pendingPermissionRequest = -1;
                     pendingItemIndex = -1;
                     break;
               }
            }
         };
         DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingPermissionRequest = -1;
               pendingItemIndex = -1;
            }
         };
         showConfirmDialog(message, positiveListener, cancelListener);
      }
      else {
         // No explanation needed, we can request the permission.
         ActivityCompat.requestPermissions(this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
               requestCode);
      }
   }
   
   @Override
   public void onRequestPermissionsResult(
           int requestCode,
           String[] permissions,
           int[] grantResults) {
       // The row comes from pendingItemIndex, stored before the request. For example, a grant for
       // code 2 on row 5 sets row 5 as the notification sound.
       switch (requestCode) {
           case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0
                   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
               }
               break;
           case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0
                   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
           case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND:
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0
                   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
               }
               break;
           default:
               super.onRequestPermissionsResult(requestCode, permissions, grantResults);
               break;
       }
       // Cleared for every request code, including those passed to super, so a later answer can't
       // reuse a stale row.
       pendingPermissionRequest = -1;
       pendingItemIndex = -1;
   }
   
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }
   
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio257526_activity_title);
   }
   
   @Override
   protected boolean isParentReachable() {
      // Checks through the shared helper, with "material" passed as its second argument.
      return activityHelper.isReachable(this, "material");
   }
   
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   
   /**
    * Before API 23 (M), Settings.System.canWrite doesn't exist and this returns true, so only
    * newer devices go through the write-settings screen.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }
   
   /**
    * Devices whose phone type is PHONE_TYPE_NONE don't get the ringtone menu item, and
    * setAsRingtone refuses the ringtone type on them.
    */
   private boolean hasPhoneService() {
      TelephonyManager phoneManager =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing telephony service counts as having phone service.
      return (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }
   
   /** @return the long name for the specified ringtone type. */
   private String getRingtoneTypeName(int type) {
      String typeName;
      switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
         typeName = getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         typeName = getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         typeName = getString(R.string.alarm_sound);
         break;
      default:
         // Only the three RingtoneManager types used in this class are named; any other type
         // throws IllegalArgumentException.
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      return typeName;
   }
   
   /** Sets the specified item in the list to the specified ringtone type. */
   private void setAsRingtone(int index, int type) {
      // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
      // and phone service when the type is a ringtone. Each failure shows a long toast and nothing
      // else happens.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
               }
               else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                  // Notification and alarm sounds are still allowed on devices without phone
                  // service; only the ringtone type is refused.
                  Toast.makeText(this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
               else {
                  // SetRingtoneService receives the item, the playlist's folder and the
                  // RingtoneManager type, and reports back with RINGTONE_SET_ACTION or
                  // RINGTONE_ERROR_ACTION.
                  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                  ringtoneIntent.putExtra(
                     "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM",
                     item);
                  ringtoneIntent.putExtra(
                     "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
                  ringtoneIntent.putExtra(
                     "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE",
                     type);
                  startService(ringtoneIntent);
               }
            }
            else {
               Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * Stores the request and row, then asks the user to grant write-settings access. OK opens the
    * system screen for this package, and the answer comes back in onActivityResult with code 50.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int position) {
      pendingPermissionRequest = requestCode;
      pendingItemIndex = position;
      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
               pendingPermissionRequest = -1;
               pendingItemIndex = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse(
                  "package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan"));
               startActivityForResult(intent, REQUEST_WRITE_SETTING_PERMISSION);
               break;
            default:
               pendingPermissionRequest = -1;
               pendingItemIndex = -1;
               break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
         }
      };
      showConfirmDialog(message, positiveListener, cancelListener);
   }
   
   /**
    * The same click listener serves the OK and Cancel buttons and tells them apart by its which
    * argument. The cancel listener covers back presses and taps outside the dialog.
    */
   private void showConfirmDialog(String message,
         DialogInterface.OnClickListener positiveListener,
         DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, positiveListener)
         .setNegativeButton(android.R.string.cancel, positiveListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
      case TRACK_INFO_DIALOG_ID:
         // The inflated view is kept in a field so onPrepareDialog can fill it and
         // onSaveInstanceState can read its scroll offset.
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  showingTrackInfo = false;
               }
            })
            .create();
         break;
      case TRACK_INFO_PROGRESS_DIALOG_ID:
         // An indeterminate spinner. Its cancel handler abandons the lookup and calls
         // removeDialog, so the next request builds a fresh dialog through onCreateDialog.
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               // Abandon the running track info lookup.
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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
    * Runs each time a managed dialog is shown. For the info dialog it fills the fields; for the
    * spinner it starts the metadata lookup.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == TRACK_INFO_DIALOG_ID) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView textView;
            // Set the title text.
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               // A null or empty title shows the no-title placeholder instead.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  textView.setText(trackInfoTitle);
               }
               else {
                  textView.setText(getString(R.string.track_has_no_title));
               }
            }
            // Set the artist.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, shoutcast, description) shows its
            // heading, divider and text when its value is non-empty, and hides all three when it
            // is empty or null.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            // Set the album.
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            // Set the year.
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            // Set the shoutcast metadata.
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            // Set the description text.
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // Try to restore saved scroll position.
                  final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  // The scroll is posted so it runs after the dialog has laid out its content;
                  // scrolling earlier would have no height to scroll into.
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
         // Chooses the lookup by item kind: live streams go through Downloader, asset tracks
         // through AssetInfoLoader, and other tracks through LocalMetadataTask. Each receives a
         // listener that ends in showTrackInfo.
         final AudioItem playlistItem = pendingTrackItem;
         if (playlistItem != null) {
            if (playlistItem.type.isLiveStream()) {
               // A live stream is fetched only when its URI differs from lastErrorHtml. Otherwise
               // the info dialog opens at once, with AudioTrack.empty() as the metadata.
               if (isNewErrorHtml(playlistItem.uri)) {
                  pendingTrackItem = playlistItem;
                  Audio257526$16 infoLoader = new Audio257526$16(this, playlistItem);
                  Downloader downloader = new Downloader(infoLoader);
                  trackInfoTask = downloader;
                  downloader.execute(new String[] { playlistItem.uri });
               }
               else {
                  // Show the track without stream metadata.
                  showTrackInfo(playlistItem, AudioTrack.empty());
               }
            }
            else {
               pendingTrackItem = playlistItem;
               Audio257526$17 infoLoader = new Audio257526$17(this, playlistItem);
               // Asset paths take the playlist folder as a prefix. For example, folder "audio" and
               // uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
               if (playlistItem.isAsset()) {
                  AssetInfoLoader assetLoader = new AssetInfoLoader(infoLoader);
                  trackInfoTask = assetLoader;
                  try {
                     String localTrack = playlistItem.uri;
                     String audioFolder = playlist.folder;
                     if (audioFolder != null && !"".equals(audioFolder)) {
                        localTrack = audioFolder + "/" + localTrack;
                     }
                     // openFd throws an IOException when the asset can't be opened as a file
                     // descriptor, for example when it is missing or stored compressed.
                     assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(localTrack) });
                  }
                  catch (IOException e) {
                     // On failure the lookup state is cleared and the spinner is swapped for the
                     // info dialog without metadata. The swap is posted because this code is still
                     // inside onPrepareDialog.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                              // Show the track without metadata.
                              showTrackInfo(playlistItem, AudioTrack.empty());
                           }
                        });
                     }
                  }
               }
               else {
                  LocalMetadataTask metadataTask = new LocalMetadataTask(infoLoader);
                  trackInfoTask = metadataTask;
                  metadataTask.execute(new String[] { playlistItem.uri });
               }
            }
         }
         else {
            // With no item pending, for example when the lookup was cleared, the spinner is
            // removed on the next pass of the main thread.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                  }
               });
            }
         }
      }
   }
   
   private boolean isNewErrorHtml(String audioUrl) {
      // True only for a non-null URI that differs from lastErrorHtml. A null URI therefore never
      // starts a stream lookup.
      return (audioUrl != null && !audioUrl.equals(lastErrorHtml));
   }
   
   /**
    * Shows information about the selected track.
    */
   void showTrackInfo(final AudioItem playlistItem, final AudioTrack audioTrack) {
      // Clears the task and item at once, on whichever thread calls back, so a state save won't
      // record a finished lookup. The dialog work is posted to the main thread through the
      // handler.
      trackInfoTask = null;
      pendingTrackItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
               final String separator = System.getProperty("line.separator");
               // Construct the dialog text.
               if (audioTrack != null && audioTrack != AudioTrack.empty()) {
                  // This branch runs only when audioTrack is non-null and isn't the very object
                  // returned by AudioTrack.empty(). A non-empty song title goes after a blank
                  // line; for example, item "Radio" with song "Tune" gives "Radio", an empty line,
                  // then "Tune".
                  if (audioTrack.getSongTitle().length() > 0) {
                     trackInfoTitle = playlistItem.title + separator + separator
                           + audioTrack.getSongTitle();
                  }
                  else {
                     trackInfoTitle = playlistItem.title;
                  }
                  // Builds five lines: online when status is non-zero, otherwise offline; then
                  // current and unique listeners, peak listeners, maximum listeners and bitrate,
                  // each through a formatted string resource.
                  trackInfoShoutcast = (audioTrack.status != 0 ?
                        getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline))
                     + separator + getString(R.string.metadata_current_listeners,
                        Integer.valueOf(audioTrack.currentListeners), Integer.valueOf(audioTrack.uniqueListeners))
                     + separator
                     + getString(R.string.metadata_peak_listeners, Integer.valueOf(audioTrack.peakListeners))
                     + separator
                     + getString(R.string.metadata_max_listeners, Integer.valueOf(audioTrack.maxListeners))
                     + separator
                     + getString(R.string.metadata_bitrate, Integer.valueOf(audioTrack.bitrate));
               }
               else {
                  trackInfoTitle = playlistItem.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are emptied, so onPrepareDialog hides those sections; the
               // description comes from the playlist item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = playlistItem.description;
               // Reset the saved scroll position.
               trackInfoScrollY = 0;
               // Note that trackInfo dialog is currently being shown.
               showingTrackInfo = true;
               // The flag is set before showDialog, because onPrepareDialog fills the view only
               // while showingTrackInfo is true.
               showDialog(TRACK_INFO_DIALOG_ID);
               isNewErrorHtml(playlistItem.uri);
            }
         });
      }
   }
   
   /** Receives the stream metadata looked up for a track. */
   final class StreamInfoLoader implements TrackInfoTask.Listener {
      
      /**
       * The item is captured when the listener is made, so the metadata that arrives later is
       * paired with the row that was asked about.
       */
      private final AudioItem item;
      
      StreamInfoLoader(AudioItem item) {
         this.item = item;
      }
      
      @Override
      public void onTrackInfo(AudioTrack metadata) {
         showTrackInfo(item, metadata);
      }
   }
   
   /** Receives the metadata read from a local or asset track. */
   final class LocalInfoLoader implements TrackInfoTask.Listener {
      
      /**
       * Same forwarding as StreamInfoLoader, for metadata read from a local or asset track.
       */
      private final AudioItem item;
      
      LocalInfoLoader(AudioItem item) {
         this.item = item;
      }
      
      @Override
      public void onTrackInfo(AudioTrack metadata) {
         showTrackInfo(item, metadata);
      }
   }
   
   private void showToast(String message) {
      // Empty and null messages are ignored. Otherwise the one reused toast gets the new text and
      // is shown again.
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this,
               "", // text
               Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   /**
    * -1 means the tint comes from the toolbar theme's text colour; any other value is used as it
    * is. The inactive tint is derived from the active one and falls back to it when no toolbar
    * style is found.
    */
   private void applyThemeColors(int color) {
      if (color == -1) {
         int styleId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
         if (styleId != 0) {
            activeTint = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, styleId));
         }
      }
      else {
         activeTint = color;
      }
      inactiveTint = activeTint;
      int styleId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
      if (styleId != 0) {
         inactiveTint = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, styleId), activeTint);
      }
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }
      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(activeTint);
      }
      TextView currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null) {
         currentTimeView.setTextColor(activeTint);
      }
      ImageView rewView = (ImageView) findViewById(R.id.prev);
      if (rewView != null) {
         rewView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView ffwdView = (ImageView) findViewById(R.id.next);
      if (ffwdView != null) {
         ffwdView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }
      // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
      // updateRepeatIndicator switch them to the active tint when a mode is on.
      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null) {
         totalTimeView.setTextColor(activeTint);
      }
   }
   
   @Override
   protected void onToolbarSwatchReady(int headerColor, int bodyColor) {
      // A header colour of -1 leaves the controls' background unchanged. The body colour is passed
      // on, so -1 there also means tint from the theme.
      if (headerColor != -1) {
         toolbarColor = headerColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(bodyColor);
   }
   
   private void setTrackTitle(String title) {
      // statusText is updated even if the view is missing, so the text still survives in the saved
      // state. The view lookup is cached after the first success.
      statusText = title;
      if (titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setText(title);
      }
   }
   
   private void setCurrentTime(String timeString) {
      // The view is looked up only while the cached reference is null; a missing view is ignored.
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null) {
         currentTimeView.setText(timeString);
      }
   }
   
   private void setTotalTime(String timeString) {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null) {
         totalTimeView.setText(timeString);
      }
   }
   
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      
      // Inflate the menu; this adds items to the action bar if it is present.
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      
      // Show the share action if we should.
      if (shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      
      // We may be recreating an existing menu.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            showRefreshIcon();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // Finishes through the base activity's three-argument version of onCreateOptionsMenu.
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }
   
   /** Handles item selections. */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      
      // The group id picks the action and the item id is the row. Unknown groups leave result
      // false, so the base class gets a chance to handle the item.
      boolean result = false;
      
      // The list item index is the ItemId of the MenuItem.
      int position = item.getItemId();
      
      // The group id selects the action and the item id is the list position, as added in
      // onCreateTrackMenu.
      if (position != -1) {
         // Take action based on the context menu item type.
         switch (item.getGroupId()) {
         // Set selected item as ringtone sound.
         case 1:
            // Ringtone, notification and alarm share one flow: without write-settings access the
            // user is first sent to the settings screen, then storage permission is checked, and
            // only then does setAsRingtone run.
            if (ringtoneMenuEnabled) {
               if (canWriteSettings()) {
                  handleStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);
               }
               else {
                  requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);
               }
            }
            result = true;
            break;
         // Set selected item as notification sound.
         case 2:
            if (notificationMenuEnabled) {
               if (canWriteSettings()) {
                  handleStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, position);
               }
               else {
                  requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, position);
               }
            }
            result = true;
            break;
         // Set selected item as alarm sound.
         case 3:
            if (alarmMenuEnabled) {
               if (canWriteSettings()) {
                  handleStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, position);
               }
               else {
                  requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, position);
               }
            }
            result = true;
            break;
         // Show information about the selected item.
         case 6:
            // Stores the item and shows the spinner; onPrepareDialog then starts the lookup for
            // pendingTrackItem.
            if (playlist != null) {
               AudioItem info = playlist.getItem(position);
               if (info != null) {
                  info.type.isLiveStream();
                  pendingTrackItem = info;
                  showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
               }
            }
            result = true;
            break;
         // Play selected item.
         case 14:
            // Groups 14 and 15 both start the chosen row, exactly as a row tap does.
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
         case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
         // Pause selected item.
         case 16:
            // Pause and stop act only when the service plays this list and the row is its current
            // track. A request on any other row is ignored but still counts as handled.
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.resumePosition = 0;
               audioService.setAutoPlay(false);
               Intent pausing = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
               startService(pausing);
            }
            result = true;
            break;
         // Stop selected item.
         case 17:
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.resumePosition = 0;
               audioService.setAutoPlay(false);
               Intent stopping = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
               startService(stopping);
            }
            result = true;
            break;
         // Reset selected item.
         case 18:
            // Resetting rewinds the player only if the row is the current track of the list the
            // service plays. In every case the row's cached progress goes back to 0 when the cache
            // service is bound, and the list redraws when something changed.
            if (audioService != null && playlist != null) {
               boolean refreshList = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                  // If playlist is the same as current.
                  if (playlist.isCurrentIndex(position)) {
                     // If item is current, rewind the player as well.
                     refreshList = true;
                     audioService.resumePosition = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                     }
                  }
                  else {
                     // If track is not current, reset cached item.
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        refreshList = true;
                     }
                  }
               }
               else {
                  // If playlist is not the same as current, reset cached item.
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getItemUri(position), 0);
                     refreshList = true;
                  }
               }
               if (refreshList) {
                  RecyclerView listView = recyclerView;
                  RecyclerView.Adapter listAdapter = listView.getAdapter();
                  if (listAdapter != null) {
                     listAdapter.notifyDataSetChanged();
                  }
               }
            }
            result = true;
            break;
         // Share selected item
         case 4:
            // Share text comes from buildNowPlayingText, falls back to the app name, and is sent
            // as a plain-text ACTION_SEND.
            if (shareMenuEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null) {
                     String nowPlaying = buildNowPlayingText(selectedItem);
                     if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to,
                           AppInfo.getAppName(this, appNameResId));
                     }
                     shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                  }
                  else {
                     Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            result = true;
            break;
         // Download selected item for cache.
         case 11:
            // Groups 11 and 12 accept only cacheable, non-live items. They call the bound cache
            // service directly, or otherwise start it with CACHE_DOWNLOAD_ACTION, and differ only
            // in the autoplay flag: true for 11, false for 12.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(position);
               if (selectedItem != null) {
                  if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(selectedItem.uri, false, true);
                     }
                     else {
                        String uri = selectedItem.uri;
                        Intent cacheIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                           null, // data URI
                           getApplicationContext(),
                           AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA_FROM_URI, uri);
                        cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                        startService(cacheIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
            }
            result = true;
            break;
         // Add selected item to cache queue.
         case 12:
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(position);
               if (selectedItem != null) {
                  if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(selectedItem.uri, false, false);
                     }
                     else {
                        String uri = selectedItem.uri;
                        Intent cacheIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                           null, // data URI
                           getApplicationContext(),
                           AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA_FROM_URI, uri);
                        cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(cacheIntent);
                     }
                  }
               }
            }
            result = true;
            break;
         // Cancel download of selected item.
         case 13:
            // Cancelling needs a bound cache service; without one the request is dropped.
            if (playlist != null && audioCacheService != null) {
               AudioItem selectedItem = playlist.getItem(position);
               if (selectedItem != null) {
                  audioCacheService.cancelDownload(selectedItem.uri);
               }
            }
            result = true;
            break;
         // Delete the cached copy of selected item.
         case 19:
            // Deletes the cached copy through the bound service, or otherwise through a
            // CACHE_DELETE_ACTION intent.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(position);
               if (selectedItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteItem(selectedItem.uri);
                  }
                  else {
                     String uri = selectedItem.uri;
                     Intent cacheIntent = new Intent(CACHE_DELETE_ACTION,
                        null, // data URI
                        getApplicationContext(),
                        AudioCacheService.class);
                     cacheIntent.putExtra(EXTRA_FROM_URI, uri);
                     startService(cacheIntent);
                  }
               }
            }
            result = true;
            break;
         }
      }
      
      if (!result) {
         result = super.onContextItemSelected(item);
      }
      
      return result;
   }
   
   /** Applies and stores the repeat mode. */
   private void setRepeatMode(Playlist.RepeatMode newMode, String altText) {
      // Applies the mode to the service, then the local list and the indicator. It stores the name
      // with commit, which writes synchronously, and shows altText as a toast only when it is
      // non-empty.
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newMode;
      }
      updateRepeatIndicator(newMode);
      final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE, newMode.name());
            editor.commit();
         }
      }
      if (altText != null && altText.length() > 0) {
         showToast(altText);
      }
   }
   
   /** Applies and stores the shuffle mode. */
   private void setPlaylistMode(Playlist.ShuffleMode newMode, String altText) {
      // Turning shuffle on reshuffles the local list. The service's list is reshuffled too unless
      // it already has the same order as the local list, and always when no local list exists.
      if (playlist != null) {
         playlist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist currentPlaylist = null;
      if (audioService != null) {
         currentPlaylist = audioService.getPlaylist();
      }
      if (currentPlaylist != null) {
         currentPlaylist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true) {
               currentPlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(newMode);
      final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE, newMode.name());
            editor.commit();
         }
      }
      if (altText != null && altText.length() > 0) {
         showToast(altText);
      }
   }
   
   /**
    * Moves the list's current index, then fetches the item through the adapter, so nothing plays
    * without an adapter or service. Clearing titleView makes updateSeekBar fetch the new title
    * from the service.
    */
   private void playTrack(int position)
   {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      AudioItem item = null;
      RecyclerView list = recyclerView;
      PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(position);
      }
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent playing = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
            playing.putExtra(TRACK_INDEX, position);
            startService(playing);
            titleView = null;
            // When not yet bound, the play intent itself is used to bind, and onServiceConnected
            // updates the controls later. When bound, they are updated at once.
            if (!serviceBound) {
               serviceBinding = true;
               bindService(playing, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               // Updates seek bar and buttons.
               updateSeekBar();
            }
         }
      }
   }
   
   /**
    * SEQUENTIAL, and any other value, set the plain shuffle icon with the inactive tint. SHUFFLE
    * keeps the current drawable and only switches to the active tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (mode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleButton.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
   
   /**
    * OFF uses the repeat icon with the inactive tint. ALL_TRACKS uses the same icon with the
    * active tint, and ONE_TRACK switches to the repeat-one icon.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         switch (mode) {
         case OFF:
            repeatView.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeatView.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
            repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeatView.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatView.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
   
   /**
    * Ticks the submenu entries that match the stored modes. An unknown repeat mode ticks the off
    * entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      
      MenuItem menuItem = null;
      SubMenu subMenu = null;
      
      // Get the stored playlist mode.
      Playlist.ShuffleMode playMode = getPlaylistMode();
      menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            menuItem = null;
            if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
               menuItem = subMenu.findItem(R.id.shuffle_mode_off);
            }
            else {
               menuItem = subMenu.findItem(R.id.shuffle_mode_on);
            }
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      
      // Get the stored repeat mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            menuItem = null;
            switch (repeatMode) {
            case OFF:
               menuItem = subMenu.findItem(R.id.repeat_mode_off);
               break;
            case ALL_TRACKS:
               menuItem = subMenu.findItem(R.id.repeat_mode_all);
               break;
            case ONE_TRACK:
               menuItem = subMenu.findItem(R.id.repeat_mode_single);
               break;
            default:
               menuItem = subMenu.findItem(R.id.repeat_mode_off);
               break;
            }
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }
   
   /** Handles options menu item selections. */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      
      boolean result = false;
      
      int id = item.getItemId();
      
      switch (id) {
      
      // Always answers with the no-current-track toast.
      case R.id.goto_current_track:
         Toast.makeText(this,
           R.string.no_current_track,
           Toast.LENGTH_LONG).show();
         result = true;
         break;
      
      // Set the shuffle mode off.
      case R.id.shuffle_mode_off:
         // The shuffle cases leave result false, so super.onOptionsItemSelected is still called
         // after the mode changes.
         setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      
      // Set the shuffle mode on.
      case R.id.shuffle_mode_on:
         setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      
      // Set the repeat mode off.
      case R.id.repeat_mode_off:
         // Repeat changes from the menu take effect only once a playlist exists.
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            result = true;
         }
         break;
      
      // Set the repeat mode all.
      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            result = true;
         }
         break;
      
      // Set the repeat mode single.
      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            result = true;
         }
         break;
      
      // Stop the currently playing item from playing.
      case R.id.stop:
         if (audioService != null) {
            Intent stopping = new Intent(audioService.getStopAction(), null, this,
               audioService.getClass());
            startService(stopping);
         }
         result = true;
         break;
      
      // Refresh the playlist.
      case R.id.refresh:
         // Stores the scroll position before asking the manager to rebuild the list, so
         // refreshList can restore it when PLAYLIST_EXPANDED arrives.
         savePlaybackPosition();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         result = true;
         break;
      case R.id.share: {
         // Get text for currently playing audio track.
         String nowPlaying = "";
         // With a prepared player the text is the service's now-playing title, skipping the
         // no_track placeholder, followed by the URI when the item is remote. Otherwise it is
         // built from the playlist's current item.
         if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
               && !title.equals(getString(R.string.no_track))) {
               nowPlaying = getString(R.string.listening_to, title);
            }
            AudioItem mediaItem = audioService.getCurrentItem();
            if (mediaItem != null && mediaItem.isRemote()) {
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }
               nowPlaying += mediaItem.uri;
            }
         }
         else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
               nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
         }
         if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
         }
         Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
         startActivity(shareIntent);
         result = true;
         }
         break;
      default:
         break;
      }
      
      // Items not handled above fall through to the base activity.
      return result || super.onOptionsItemSelected(item);
   }
   
   /**
    * For example, title "Song", artist "A", no album and year "2001" give "Song (A, 2001)". A
    * remote item adds " " and its URI, and the result goes into the listening_to string.
    */
   private String buildNowPlayingText(AudioItem mediaItem) {
      String nowPlaying = "";
      if (mediaItem != null) {
         String title = mediaItem.title;
         if (title != null && title.length() > 0) {
            nowPlaying = title;
            String artist = mediaItem.artist;
            String album = mediaItem.album;
            String year = mediaItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
               nowPlaying += " (";
               if (haveArtist) {
                  nowPlaying += artist;
                  if (haveAlbum) {
                     nowPlaying += ", " + album;
                  }
                  if (haveYear) {
                     nowPlaying += ", " + year;
                  }
               }
               else if (haveAlbum) {
                  nowPlaying += album;
                  if (haveYear) {
                     nowPlaying += ", " + year;
                  }
               }
               else if (haveYear) {
                  nowPlaying += year;
               }
               nowPlaying += ")";
            }
            if (mediaItem.isRemote()) {
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }
               nowPlaying += mediaItem.uri;
            }
         }
         else {
            // Without a title, the item's URI alone is used; a null or empty URI leaves the text
            // empty.
            String url = mediaItem.uri;
            if (url != null && url.length() > 0) {
               nowPlaying = mediaItem.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlaying);
   }
   
   /** Asks the playlist manager to save the current playlist. */
   private void savePlaylist() {
      // The playlist travels through the manager's static setPlaylist rather than in the intent.
      // Only the file name goes in the extras.
      Intent saveIntent = new Intent(
         "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.action.SAVE",
         null,
         this, // context
         Audio257526_PlaylistManager.class);
      saveIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
      Audio257526_PlaylistManager.setPlaylist(playlist);
      startService(saveIntent);
   }
   
   /** Asks the playlist manager to expand the playlist from resources. */
   private void expandPlaylist() {
      // The manager gets a skeleton playlist (id, source, modes and class name) through its static
      // setter, the four resource array ids as extras, and a flag to save after expanding. The
      // result comes back as PLAYLIST_EXPANDED.
      Intent loadIntent = new Intent(
         "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(), // context
         Audio257526_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = PLAYLIST_ID;
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      Audio257526_PlaylistManager.setPlaylist(expander.build());
      loadIntent.putExtra(
         "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio257526_track_files);
      loadIntent.putExtra(
         "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio257526_track_titles);
      loadIntent.putExtra(
         "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio257526_track_descriptions);
      loadIntent.putExtra(
         "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio257526_track_types);
      loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
      loadIntent.putExtra(
         "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);
      startService(loadIntent);
      showRefreshIcon();
   }
   
   /** Asks the playlist manager to load the saved playlist if it is not older than the given age. */
   private void startPlaylistLoad(long maxAgeMillis) {
      // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
      // receiver expand the list instead.
      Intent loadIntent = new Intent(
         "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257526.PlaylistManager.action.LOAD",
         null,
         this, // context
         Audio257526_PlaylistManager.class);
      loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
      loadIntent.putExtra(
         "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillis);
      startService(loadIntent);
   }
   
   /** Shows the current playlist in the list view. */
   private void refreshList() {
      // Creates the adapter on first use and only swaps the list afterwards, so the row listeners
      // stay in place. It then scrolls to the stored LIST_INDEX, which is 0 when nothing was
      // saved.
      RecyclerView listView = recyclerView;
      if (listView != null) {
         if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(
               this, this, this, playlist, R.layout.audio_list_row_audio257526));
         }
         else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) listView.getAdapter();
            if (listAdapter != null) {
               listAdapter.setPlaylist(playlist);
            }
         }
         SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
         if (settings != null) {
            int listIndex = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }
         
         // A pending play starts track 0 when the player is stopped, or when it is paused on a
         // different playlist. In every case the flag is cleared once a list and a service exist.
         if (pendingPlayRefresh && playlist != null && audioService != null) {
            boolean switchingLists = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
               playTrack(0);
            }
            else if (audioService.isPaused() && switchingLists) {
               playTrack(0);
            }
            pendingPlayRefresh = false;
         }
      }
   }
   
   /**
    * The stored name defaults to OFF. valueOf throws IllegalArgumentException for an unknown name,
    * and the fallbacks below run only if the preferences object is null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null) {
         String name = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(name);
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else {
            if (audioService != null) {
               repeatMode = audioService.getRepeatMode();
            }
            else {
               repeatMode = Playlist.RepeatMode.OFF;
            }
         }
      }
      return repeatMode;
   }
   
   /**
    * Mirrors getRepeatMode, with SEQUENTIAL as the stored default and as the last fallback.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode playMode = null;
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null) {
         String name = settings.getString(
            PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
         playMode = Playlist.ShuffleMode.valueOf(name);
      }
      if (playMode == null) {
         if (playlist != null) {
            playMode = playlist.shuffleMode;
         }
         else {
            if (audioService != null) {
               playMode = audioService.getShuffleMode();
            }
            else {
               playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return playMode;
   }
   
   /** Saves the position of the first visible item and the playlist state. */
   private void savePlaybackPosition() {
      // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
      // visible; that is stored as 0. The player state and current index are written only when a
      // playlist exists.
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor state = preferences.edit();
            if (state != null) {
               state.putInt(LIST_INDEX, listIndex);
               if (playlist != null) {
                  state.putString(PLAYER_STATE, playlist.playerState.name());
                  int playlistPosition = playlist.getCurrentIndex();
                  state.putInt(CURRENT_TRACK, playlistPosition);
               }
               state.commit();
            }
         }
      }
   }
   
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio257526_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(ONE_DAY_MILLIS); // Accept a saved list up to one day old.
         }
      }
   }
   
   /** @return true if the audio service is playing this playlist. */
   private boolean isPlayingThisPlaylist() {
      // True only when the service, the local list and the service's list all exist and the two
      // lists are the same playlist. Most controls use this to decide whether they act on the
      // player.
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }
   
   /** Takes over a freshly loaded playlist, keeping the player's current track in it. */
   private void applyLoadedPlaylist(Playlist newList) {
      // When the service still holds another instance of the same playlist, the player's current
      // track is found in the new list: first by the service's index if that index still holds the
      // current item, then by item, then by URI. That index is set when valid, and the new list
      // takes the player's state.
      if (audioService != null && newList != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.isEqualTo((Object) playlist)) {
               if (!servicePlaylist.isSamePlaylist(newList)) {
                  // A service playing a different playlist keeps it, and the new list is not
                  // handed over here.
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                     audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newList.indexOf(currentItem);
                     if (index == -1) {
                        index = newList.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newList.isValidIndex(index)) {
                  newList.setCurrentIndex(index);
               }
            }
            newList.playerState = audioService.getState();
         }
         // resumePosition goes back to 0 whenever the service is given a list, here and at every
         // other setPlaylist call in this class.
         audioService.setPlaylist(newList);
         audioService.resumePosition = 0;
      }
   }
   
   // Show spinning progress icon.
   private void showRefreshIcon() {
      // If the refresh item exists, its action view is expanded as a spinner. Otherwise
      // progressWhenReady is set so onCreateOptionsMenu starts it once the item is created.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else {
         progressWhenReady = true;
      }
   }
   
   // Hide spinning progress icon.
   void hideRefreshIcon() {
      // Also clears progressWhenReady, so a menu created later won't start the spinner.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }
   
   // Update controls and buttons.
   private void updateSeekBar() {
      // Enables the seek bar only while the service plays this list. It copies duration and
      // position when the player is prepared, and starts the one-second poll only while playing.
      // Otherwise the bar stays disabled.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // Set total duration and current position.
            if (audioService.isPrepared()) {
               // Copy duration from service.
               seekBar.setMax(audioService.getDuration());
               // A null titleView means the title hasn't been refreshed since the views were
               // reset, so the service's now-playing text is fetched.
               if (titleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               // Copy position from service.
               int currentTime = audioService.getCurrentPosition();
               // -1 means no position is known; the bar and the time both show zero.
               if (currentTime != -1) {
                  seekBar.setProgress(currentTime);
                  setCurrentTime(TimeFormat.format(currentTime));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int totalTime = audioService.getDuration();
               if (totalTime != -1) {
                  setTotalTime(TimeFormat.format(totalTime));
               }
               else {
                  setTotalTime("0:00");
               }
               // Check for updated playback position every 1 second.
               if (audioService.isPlaying()) {
                  // One poll is queued here; progressUpdater keeps queueing itself while the
                  // service plays.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {
               // Player is not yet initialized.
               seekBar.setProgress(0);
            }
            // Update progress of playback if user drags seekbar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }
               
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
               
               @Override
               public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                  // Only drags by the user seek, and only when the service plays this list;
                  // position updates made by the code are ignored.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                           audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormat.format(position));
                     }
                  }
               }
            });
            // Reached only with a non-null service, so this reads its playing state safely.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            // Disable seekbar until there is something to seek.
            seekBar.setEnabled(false);
         }
      }
   }
   
   // Update AudioPlayer progress listener:
   private Runnable progressUpdater = new Runnable() {
      // Moves the bar and time from the service's position every second. It stops queueing itself
      // once the service is no longer playing, and does nothing after onStop has cleared seekBar.
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               // Update current position.
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               }
               else {
                  // A position of -1 is written to the bar as it is, while the time text shows
                  // "0:00".
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               // Check back in another second.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };
   
   /**
    * Shows exactly one of the two buttons: pause only when playing is true and the service plays
    * this list, play in every other case.
    */
   private void updatePlayPauseButtons(boolean playing) {
      
      // Either the audio service is playing or we need to enable play.
      boolean showPauseButton = playing && isPlayingThisPlaylist();
      
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         // Just show one of the play/pause buttons.
         if (showPauseButton) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (showPauseButton) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   /** Called when the track is clicked and plays the selected track. */
   @Override
   public void onTrackSelected(int position) {
      // Negative positions are ignored; other taps play the row.
      if (position >= 0) {
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }
   
   /** Adds the track menu title and menu items to a track context menu. */
   @Override
   public void onCreateTrackMenu(ContextMenu menu, int position) {
      
      // Well, we do need a playlist.
      if (playlist != null) {
         // The group id picks the action in onContextItemSelected and the item id carries the row.
         // The info entry is added only when the item exists, and the ringtone entry only on
         // devices with phone service.
         if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
               // Set the item name as menu title if we have it.
               menu.setHeaderTitle(item.title);
               // Show the item information option.
               menu.add(6, position, 0,
                  R.string.audio_context_menu_track_info);
            }
            else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
               menu.add(1, position, 0,
                  R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
               menu.add(2, position, 0,
                  R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
               menu.add(3, position, 0,
                  R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
               menu.add(4, position, 0,
                  R.string.audio_context_menu_share);
            }
         }
      }
   }
   
   /**
    * Always returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Handles broadcasts from the playlist manager.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      
      /**
       * Reacts to the manager's results: a loaded or expanded list replaces the local one, a
       * missing saved list triggers expansion, and errors only stop the spinner.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         
         String action = intent.getAction();
         
         if (PLAYLIST_LOADED_ACTION.equals(action)) {
            // Hand the new list to the player if it plays this playlist or none.
            boolean switchLists = audioService != null
               && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));
            // switchLists, computed above before the playlist is replaced, is true when the
            // service has no list or plays the old local one. The modes are read from preferences
            // so the new list keeps the user's settings.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode playMode = getPlaylistMode();
            final Playlist newList = Audio257526_PlaylistManager.getPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playMode;
               // The player's current track is mapped into the new list before the adapter shows
               // it, so the right row is marked. The loaded list is then saved and handed to the
               // service when switchLists is true.
               applyLoadedPlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getPlaylistMode());
               updateRepeatIndicator(getRepeatMode());
               // Save the loaded playlist.
               savePlaylist();
               // Use the loaded playlist for future playback.
               if (switchLists) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
               updateSeekBar();
               // A paused player of this list makes the time text blink, just as a Paused
               // broadcast does.
               if (audioService != null && isPlayingThisPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (progressBlinker != null) {
                     progressBlinker.start();
                  }
               }
            }
         }
         else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
            // Request a new list.
            expandPlaylist();
         }
         else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
            // Hand the new list to the player if it plays this playlist or none.
            boolean switchLists = audioService != null
               && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode playMode = getPlaylistMode();
            // Same hand-over as the loaded case, but without saving, since the expand request
            // already asked the manager to save, and without updating the seek bar. The spinner
            // stops afterwards whether or not a list arrived.
            final Playlist newList = Audio257526_PlaylistManager.getPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playMode;
               applyLoadedPlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getPlaylistMode());
               updateRepeatIndicator(getRepeatMode());
               // Use the loaded playlist for future playback.
               if (switchLists) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }
            hideRefreshIcon();
         }
         else if (!PLAYLIST_SAVED_ACTION.equals(action) && PLAYLIST_ERROR_ACTION.equals(action)) {
            String statusName = intent.getStringExtra(
               "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // The status extra must be a PlaylistStatus name, or valueOf throws. Only
               // ERROR_EXPANDING stops the spinner; other errors are ignored.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
               case ERROR_EXPANDING:
                  hideRefreshIcon();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }
   
   /**
    * Handles broadcasts from the AudioCacheService.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }
   
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!RINGTONE_SET_ACTION.equals(action)) {
            RINGTONE_ERROR_ACTION.equals(action);
         }
      }
   }
   
   /**
    * Handles broadcasts from the AudioService.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      
      @Override
      public void onReceive(Context context, Intent intent) {
         
         // Every broadcast is dropped unless the service plays this screen's list, so a player
         // busy with another list leaves these controls alone.
         String action = intent.getAction();
         
         if (!isPlayingThisPlaylist())
            return;
         
         if (STATE_CHANGED_ACTION.equals(action)) {
            String state = intent.getStringExtra(EXTRA_STATE);
            intent.getIntExtra(PLAYER_TYPE, 0);
            // The state extra must hold a PlaybackState name; a null or unknown value makes
            // valueOf throw.
            switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows the new title, shows the pause button early, stops blinking and
            // resets the time to zero.
            case Preparing:
               if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               updatePlayPauseButtons(true);
               if (progressBlinker != null && currentTimeView != null) {
                  progressBlinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTime("0:00");
               break;
            // Stopped resets the bar and time, shows play and stops blinking. It blanks the title
            // unless the title already shows the no_track text.
            case Stopped:
               if (seekBar == null)
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTime("0:00");
               updatePlayPauseButtons(false);
               if (progressBlinker != null && currentTimeView != null) {
                  progressBlinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;
            // Playing calls updateSeekBar, which copies the duration and restarts the one-second
            // poll.
            case Playing:
               updateSeekBar();
               updatePlayPauseButtons(true);
               if (progressBlinker != null && currentTimeView != null) {
                  progressBlinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               break;
            // Paused shows play and starts blinking the time text.
            case Paused:
               updatePlayPauseButtons(false);
               if (progressBlinker != null) {
                  progressBlinker.start();
               }
               break;
            default:
               break;
            }
            // Rows are redrawn after every state change, so playing and paused markers follow the
            // player.
            RecyclerView listView = recyclerView;
            RecyclerView.Adapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {
               listAdapter.notifyDataSetChanged();
            }
         }
         else if (POSITION_CHANGED_ACTION.equals(action)) {
            if (seekBar != null) {
               // Moves the bar and time to the position sent by the service, when a seek bar is
               // known.
               int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
               seekBar.setProgress(progress);
               setCurrentTime(TimeFormat.format(progress));
            }
         }
         else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
            // For a stopped player, non-empty text is blanked when a title other than no_track is
            // showing. An empty or missing text is replaced by the no_track string.
            String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
            if (nowPlaying != null && nowPlaying.length() != 0) {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               }
            }
            else {
               nowPlaying = getString(R.string.no_track);
            }
            setTrackTitle(nowPlaying);
         }
         else if (!TRACK_CHANGED_ACTION.equals(action) && AUDIO_ERROR_ACTION.equals(action)) {
            // Error text replaces the title; a broadcast without a message changes nothing.
            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }
   
   /** Defines callbacks for audio player binding passed to bindService(). */
   private ServiceConnection playerConnection = new ServiceConnection() {
      
      @Override
      public void onServiceConnected(ComponentName className, IBinder playerBinder) {
         // We've bound to the service, cast the IBinder and get its instance.
         ServiceBinder binder = (ServiceBinder) playerBinder;
         // The binder holds a reference to the service, which is fetched and then used directly.
         // Controls are updated first, and a paused player starts the blinking time.
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;
         // Update seekbar, buttons, and text area.
         updateSeekBar();
         if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
               progressBlinker.start();
            }
         }
         // If we already have a playlist,
         // update the playlist service to use it.
         if (playlist != null && audioService != null) {
            // If the service plays the same playlist, this screen adopts the service's instance so
            // both share its index and state. If the service has no list or an empty one, it is
            // given ours; a different non-empty list is left alone.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // If the service plays the same list, take over its instance
               // and update the list UI.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.resumePosition = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (listAdapter != null) {
                     listAdapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            // If the service playlist is empty,
            // use our existing playlist and reset player state.
            else {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setAutoPlay(false);
            }
            // A pending play waits for a connection, so it starts track 0 here.
            if (pendingPlayRefresh) {
               playTrack(0);
               pendingPlayRefresh = false;
            }
         }
         // Get controls and buttons in states appropriate
         // to audio service playlist and state.
         updateShuffleIndicator(getPlaylistMode());
         // Indicators follow the stored modes, not the service's list.
         updateRepeatIndicator(getRepeatMode());
      }
      
      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };
   
   /** Defines callbacks for cache service binding, passed to bindService(). */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      
      // Called when the connection with the service is established.
      @Override
      public void onServiceConnected(ComponentName className, IBinder cacheBinder) {
         // Because we have bound to an explicit service that is running
         // in our own process, we can cast its IBinder to a concrete
         // class and directly access it.
         ServiceBinder binder = (ServiceBinder) cacheBinder;
         // On connection, the cache service is asked for this playlist's cache file. It then
         // serves the direct calls in the context menu and in CacheSyncTask.
         audioCacheService = (AudioCacheService) binder.serviceReference.get();
         cacheBound = true;
         // Initialize the cache.
         audioCacheService.requestCache("Audio257526_cache.dat");
      }
      
      // Called when the connection with the service disconnects unexpectedly.
      @Override
      public void onServiceDisconnected(ComponentName className) {
         // The cache reference is dropped along with the bound flag.
         cacheBound = false;
         trackCache = null;
      }
   };
   
   /**
    * Each tick flips the current time view between visible and invisible, so a paused track's time
    * blinks. stop is always followed by making the view visible again.
    */
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (blinkVisible)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   /* Brings the cache states of the playlist items in line with the player.
    * Result: whether the list needs to be redrawn.
    */
   final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
      
      /**
       * Runs off the main thread and updates the cache service's per-item state; onPostExecute
       * redraws the list only when something changed.
       */
      @Override
      protected void onCancelled() {
      }
      
      @Override
      protected Boolean doInBackground(Void... notUsed) {
         boolean needRefresh = false;
         if (playlist != null && audioCacheService != null) {
            boolean storageAvailable = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
               boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
               // Only the player's current item can count as current, and only when the service
               // plays this list; otherwise AudioItem.empty() is used, so no row matches.
               AudioItem current = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
               int size = playlist.size();
               for (int position = 0; position < size && !isCancelled(); position++) {
                  // Make sure we have a mediaItem before checking if it is cached.
                  AudioItem mediaItem = playlist.getItem(position);
                  if (mediaItem != null) {
                     String pathname = mediaItem.uri;
                     boolean isCurrent = AudioItem.areSame(mediaItem, current);
                     if (audioCacheService.contains(pathname)) {
                        CacheItem cacheItem = audioCacheService.getItem(pathname);
                        if (cacheItem.cached) {
                           boolean isAvailable = false;
                           // A row marked cached counts as available only if caching is enabled
                           // and its file exists. For example, with caching disabled every cached
                           // row is marked uncached.
                           if (storageAvailable && audioCacheService != null
                              && pathname != null && pathname.length() > 0
                              && new File(audioCacheService.getFilePath(pathname)).exists()) {
                              isAvailable = true;
                           }
                           if (!isAvailable) {
                              audioCacheService.setCached(pathname, false);
                              needRefresh = true;
                           }
                        }
                        CacheItem.CacheState cacheItemState = cacheItem.state;
                        // Queued rows start downloading when auto-download is on. Rows marked
                        // playing or streaming that aren't the player's current track are set to
                        // STOPPED.
                        if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                           if (mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                              audioCacheService.download(mediaItem.uri, false, false);
                           }
                        }
                        else if (cacheItemState == CacheItem.CacheState.PLAYING
                                 || cacheItemState == CacheItem.CacheState.STREAMING) {
                           if (!isCurrentList || !isCurrent) {
                              audioCacheService.setStatus(pathname, CacheItem.CacheState.STOPPED);
                              needRefresh = true;
                           }
                        }
                     }
                     // The current row mirrors the player: STREAMING or PLAYING while it plays,
                     // and PAUSED while paused. Each such update asks for a redraw.
                     if (isCurrentList && isCurrent) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              audioCacheService.setStatus(pathname,
                                 CacheItem.CacheState.STREAMING);
                              needRefresh = true;
                           }
                           else {
                              audioCacheService.setStatus(pathname, CacheItem.CacheState.PLAYING);
                              needRefresh = true;
                           }
                        }
                        else if (audioService.isPaused()) {
                           audioCacheService.setStatus(pathname, CacheItem.CacheState.PAUSED);
                           needRefresh = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a player, only the cached-file check runs; play states are left as they
               // are.
               int size = playlist.size();
               for (int position = 0; position < size && !isCancelled(); position++) {
                  // Make sure we have a mediaItem before checking if it is cached.
                  AudioItem mediaItem = playlist.getItem(position);
                  if (mediaItem != null) {
                     String pathname = mediaItem.uri;
                     if (audioCacheService.contains(pathname)) {
                        CacheItem cacheItem = audioCacheService.getItem(pathname);
                        if (cacheItem.cached) {
                           boolean isAvailable = false;
                           if (storageAvailable && audioCacheService != null
                              && pathname != null && pathname.length() > 0
                              && new File(audioCacheService.getFilePath(pathname)).exists()) {
                              isAvailable = true;
                           }
                           if (!isAvailable) {
                              audioCacheService.setCached(pathname, false);
                              needRefresh = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         return new Boolean(needRefresh);
      }
      
      /**
       * Skips the redraw after cancellation, since onStop may already have released the screen's
       * resources.
       */
      @Override
      protected void onPostExecute(Boolean needRefresh) {
         // Redraw the list if anything changed.
         if (!isCancelled()) {
            if (needRefresh) {
               if (recyclerView != null) {
                  RecyclerView listView = recyclerView;
                  RecyclerView.Adapter listAdapter = listView.getAdapter();
                  if (listAdapter != null) {
                     listAdapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
   }
}
