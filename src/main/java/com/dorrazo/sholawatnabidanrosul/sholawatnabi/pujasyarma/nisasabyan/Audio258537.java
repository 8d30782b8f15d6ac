/*
 * Shows one audio playlist in a RecyclerView with a bottom bar of playback controls, and drives a
 * separately running playback service by sending it action intents. On creation the playlist is
 * either built at once from resource arrays or, when it is expandable, requested from a playlist
 * manager service whose result arrives later as a broadcast. onStart binds the playback service
 * and registers three broadcast receivers; onStop saves, unbinds and unregisters them, so the
 * service-backed state is valid only between those calls. Service broadcasts update the seek bar,
 * play/pause buttons and title, but only while the service holds this activity's playlist. Shuffle
 * and repeat choices are kept in shared preferences and pushed to both the local playlist and the
 * service's copy. A per-track context menu offers sharing, track info, cache downloads and setting
 * a track as a ringtone, notification or alarm sound through a chain of permission requests.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Implements the click listener for the control bar buttons and the adapter callbacks for tapping
 * a row or opening its context menu, so this one object is passed as both listeners when the
 * adapter is created in refreshList.
 */
public class Audio258537 extends AndromoActivity implements
    View.OnClickListener,
        PlaylistAdapter.OnTrackSelectListener,
        PlaylistAdapter.OnTrackMenuListener {

    /*
     * Variables specific to this app.
     */
    private static final String CACHE_FILENAME = "Audio258537_cache.dat";
    /**
     * The activity's own playlist. It is null until it is built in onCreate or delivered by a
     * manager broadcast, and onServiceConnected may swap it for the service's object when both
     * describe the same playlist, so most methods check it for null first.
     */
    private Playlist playlist;
    /**
     * Set only in playbackConnection.onServiceConnected and cleared in onDestroy; while it is
     * null, the play, pause, stop and seek paths do nothing.
     */
    private AudioService audioService;
    /**
     * Set only when cacheConnection connects. When it is null, the download and delete menu
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity because it is static; used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Records a request to show refresh progress that arrived before the options menu existed.
     * showRefreshMenuItem sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * consumes it once the item is found; it is also saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this activity's track arrays. When true the playlist
     * goes through the manager service, is saved in onStop and may be reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog should be on screen; both the dialog's OK button and its
     * cancel listener set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * When true, refreshList or onServiceConnected starts track 0, and each of them clears the
     * flag after acting on it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * The pending set-as-sound request type; -1 means no request is waiting. It survives the trip
     * to the system settings screen or the permission dialog and is read back in onActivityResult.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of the pending set-as-sound request, not a result code; -1 means none.
     * It is passed to setAsSound once permission is granted.
     */
    private int pendingResultCode = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a new mode message replaces the text of the visible
     * toast instead of queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors overwrites both colors during onCreate and again when
     * the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * True from onServiceConnected until unbinding in onStop or a disconnect; together with
     * serviceBinding it stops onStart from binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called so a repeated onStart does not bind again while the
     * connection is still pending; onStop clears it with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * These flags decide which context menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them; all of them start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /*
     * Views and other variables used for UI.
     */
    private View trackInfoView;
    /**
     * -1 means the resource id of the app name has not been looked up yet; onCreate fills it once,
     * and the share paths use it for the fallback text.
     */
    int appNameResId = -1;
    private int toolbarSwatchColor;
    /**
     * Vertical scroll offset of the track info description, captured in onSaveInstanceState and
     * restored in onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Phase of the paused-time blink; the blinkTimer runnable flips it on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * The refresh menu item, kept so its action view can be expanded or collapsed later; it is
     * null before the menu is created and when refresh has been removed from the menu.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Created with the activity on the UI thread, so runnables posted here from showTrackInfo and
     * onPrepareDialog run on the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;  // Current display rotation.  -1 means not initialized.
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheStore;
    /**
     * These views are looked up lazily; titleView is set back to null in onStop and playTrack so
     * the next update looks it up again, and updateSeekBar uses a null titleView as the sign to
     * reload the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart registers
     * it only when null, and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Keys inside the APP_SHARED_PREFS file; the playlist mode key stores the shuffle mode's enum
     * name and the repeat key stores the repeat mode's enum name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /*
     * Track information.
     */
    String trackInfoTitle;
    /**
     * The track info strings are filled by showTrackInfo, read by onPrepareDialog and carried
     * through onSaveInstanceState, so a reopened dialog after rotation shows the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is saved as a parcelable, and a non-null
     * value after recreation makes onCreate treat track info as being shown.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last value passed to isNewBadHtml comparisons; it is saved and restored under the
     * "LastBad7Html" key, so both places must use that exact spelling.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle, saved across recreation so the title bar shows the same
     * text before the service reconnects.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    ////////////////////////////////////////////////////////////////////////////////
    // onCreate
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call sets up the content view through setContentView(), which inflates
        // audio_main, so every findViewById below depends on that layout.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio258537_activity_title);
        // The control bar is a ViewStub inside the layout; inflating it here creates the play,
        // pause, previous, next, shuffle and repeat controls that the lookups below expect.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id declared in its own layout rather
            // than taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is wired to this activity's onClick, which dispatches on the view id; a
        // control missing from the layout is skipped rather than failing.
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
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Not null-checked, so the layout must contain the recycler view; the adapter is attached
        // later by refreshList once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id has not been looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean savedShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restoring after recreation; every key read here must match the one written in
            // onSaveInstanceState, and missing keys give false, null or the supplied default.
            savedShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a track info fetch was running when the activity was destroyed,
            // so track info is treated as showing even if the dialog flag was false.
            if (pendingTrackInfoItem != null) {
                // Track info was being obtained, so set the flag to indicate that it should be.
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once; it is replaced when the service sends fresh
            // now-playing text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // serviceBound and serviceBinding are not restored; onStart() handles binding.
        }

        // A refresh request is never carried over from a previous instance.
        pendingRefresh = false;
        // When the manager is already loading or expanding, no new request is made here; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver instead.
        if (!Audio258537_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio258537_track_types, R.array.Audio258537_track_files);
            // Expandable playlists are loaded through the manager service; the resulting
            // broadcast, not this method, installs the playlist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Set maxAge to 0 to force playlist to be reloaded.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // The normal maximum age is DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms; the
                // value drops to 0 when track info is showing or was being fetched before
                // recreation.
                if (showingTrackInfo || savedShowingTrackInfo) {
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // The playlist doesn't need to be expanded, so just initialize it now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is set in expandPlaylist, so a playlist built here and one
                // built by expansion carry the same id.
                expander.id = "Audio258537/playlist_738428_647135_258537";
                // fromResources pairs the files, titles, descriptions and types arrays into one
                // expander; build() then produces the playlist that refreshList hands to the
                // adapter.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio258537_track_files,
                        R.array.Audio258537_track_titles, R.array.Audio258537_track_descriptions,
                        R.array.Audio258537_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle and repeat modes come from shared preferences, so a playlist built
                // here follows the user's last choice.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only on a fresh start are the expandable and refresh flags computed here; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio258537_track_types, R.array.Audio258537_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While expansion is in flight, the refresh progress is shown, or deferred until the
            // menu exists.
            if (Audio258537_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad if not already loaded.
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the content ad layout of the activity.
        AdHelper.loadContentAd(this, mainLayout);

        // Track the Display rotation that was active.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation of the default display at creation time.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so changes made elsewhere apply when the
        // activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is asynchronous: audioService stays null until
        // playbackConnection.onServiceConnected runs, so code later in onStart cannot rely on it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not already running; the START action
            // and the player type extra travel in the bind intent.
            Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to be notified when the track changes, play/pause, etc.
        if (audioServiceReceiver == null) {
            // One receiver handles every playback service broadcast; AudioServiceReceiver tells
            // them apart by action.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered here and unregistered in onStop, so service updates reach the activity
            // only while it is started.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Receives the results of the set-as-sound service started by setAsSound.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Delivers the outcome of LOAD, SAVE and EXPAND requests made to the playlist manager
        // service.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not bound yet, this only disables the seek bar; onServiceConnected
        // calls it again once audioService is set.
        updateSeekBar();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // AppCompatActivity Overridable Methods
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // Returning false marks this as a top-level list screen for the base activity.
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base activity during onCreate; audio_main must supply every view id looked
        // up in this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio258537_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the shared activity_000_classes array.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // A swatch of -1 means no swatch was found; in that case the control bar background is
        // left unchanged.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // Recolors the controls with the swatch's foreground color; a foreground of -1 falls back
        // to the toolbar theme color inside applyThemeColors.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart; fixed resource playlists stay as
        // built in onCreate.
        if (playlistExpandable) {
            AdHelper.refresh();
            // EXPANDED expands again from the resources, SAVED reloads the saved file if it is
            // less than a day old, and any other status leaves the playlist as it is.
            PlaylistStatus playlistStatus = Audio258537_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }
    @Override
    protected void onStop() {
        // Saves the playlist only when the manager is not loading or expanding, so a save never
        // starts while another manager request is in flight.
        super.onStop();

        if (playlistExpandable && !Audio258537_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the task's thread; the field is cleared so nothing later
        // touches the cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when the bind completed; both flags are cleared so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and set to null, which is the condition onStart tests
        // before registering it again.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next updates look the views up again.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears a deferred request to show it.
        hideRefreshMenuItem();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The menu is inflated first; the items below are then adjusted or removed according to
        // the share and refresh flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction the share item is forced into the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            // Show share action in action bar.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove share from action bar.
            menu.removeItem(R.id.share);
        }

        // Show refresh item if playlist expansion has not already occurred.
        if (needRefreshAction) {
            // The item is kept so later expand and collapse calls can reach it; a progress request
            // deferred by showRefreshMenuItem before the menu existed is acted on here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenuItem();
            }
        } else {
            // Clearing the field makes later showRefreshMenuItem calls defer instead of touching
            // an item that is no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base activity's three-argument variant, which takes the inflater used above.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem;
        MenuItem repeatMenuItem;

        // Ticks the submenu entry that matches the persisted shuffle mode each time the menu is
        // about to appear.
        shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeMenuItem;
                // SEQUENTIAL maps to the off entry and every other shuffle mode to the on entry.
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeMenuItem = subMenu.findItem(menuItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem modeMenuItem;
                int menuItemId;
                // The default label falls through to OFF, so any unlisted repeat mode ticks the
                // off entry.
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                modeMenuItem = subMenu.findItem(menuItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The track info dialog is built once and cached by the managed dialog system; its
            // fields are filled in onPrepareDialog on each showing, using the view kept in
            // trackInfoView.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Dismissing by OK or by cancel both clear the flag so a later
                                // recreation does not reopen the dialog.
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
            }
            // Indeterminate progress shown while track info is fetched; the fetch itself is
            // started in onPrepareDialog, not here.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait stops the loader and discards the pending item;
                        // removeDialog drops the cached dialog so the next showDialog builds a
                        // fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(Audio258537.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                // Any other dialog id is left to the base activity.
                dialog = super.onCreateDialog(id);
            }
        }
        return (dialog);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track info dialog from the trackInfo strings only while showingTrackInfo is
        // set and the view exists.
        if (id == Audio258537.DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View fieldView; // Reused to hold heading, divider, and value fields.
                TextView textView;

                if (trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank heading.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field has a heading, a divider and a value; all three are
                    // shown when the value is non-empty and all are hidden otherwise.
                    // showTrackInfo sets artist, album and year to empty strings, so for dialogs
                    // it opens those three rows are hidden.
                    fieldView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (fieldView != null) {
                            fieldView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (fieldView != null) {
                            fieldView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    fieldView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (fieldView != null) {
                            fieldView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (fieldView != null) {
                            fieldView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    fieldView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (fieldView != null) {
                            fieldView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (fieldView != null) {
                            fieldView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    fieldView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream status text is built by showTrackInfo from stream metadata; it is
                    // empty when no metadata was found, which hides this row.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (fieldView != null) {
                            fieldView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (fieldView != null) {
                            fieldView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    fieldView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (fieldView != null) {
                            fieldView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll to saved position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (fieldView != null) {
                            fieldView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == Audio258537.DIALOG_GETTING_TRACK_INFO) {
            // Showing the progress dialog is what starts the fetch: the pending item chosen in
            // onContextItemSelected decides which loader runs.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // For SHOUTcast, get metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(AudioTrack audioTrack) {
                                showTrackInfo(audioItem, audioTrack);
                            }
                        };
                        // Runs the Downloader on the stream uri and keeps it in trackInfoTask so
                        // cancelling the progress dialog can stop it.
                        Downloader task = new Downloader(new Audio258537$16(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, AudioTrack.empty());
                    }
                } else {
                    // non-SHOUTcast
                    pendingTrackInfoItem = audioItem;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(AudioTrack audioTrack) {
                            showTrackInfo(audioItem, audioTrack);
                        }
                    };
                    // Assets are read through a file descriptor; the path is prefixed with the
                    // playlist folder when one is set. For folder "music" and uri "a.mp3" the path
                    // opened is "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(new Audio258537$17(this, audioItem));
                        trackInfoTask = task;
                        try {
                            String assetPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened this way,
                            // which leads to the catch below.
                            AssetFileDescriptor audioDescriptor = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{audioDescriptor});
                        } catch (IOException e) {
                            // On failure the pending state is cleared and, on the UI thread, the
                            // progress dialog is removed and the info dialog opens with an empty
                            // track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismiss the progress dialog.
                                        removeDialog(Audio258537.DIALOG_GETTING_TRACK_INFO);
                                        AudioTrack audioTrack = AudioTrack.empty();
                                        showTrackInfo(audioItem, audioTrack);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read by a
                        // LocalMetadataTask on their uri.
                        LocalMetadataTask task = new LocalMetadataTask(new Audio258537$17(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item there is nothing to fetch, so a runnable is posted to
                    // the handler instead of starting a loader.
                    handler.post(new Audio258537$19(this));
                    Runnable dismissOnly = new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss the progress dialog.
                            removeDialog(Audio258537.DIALOG_GETTING_TRACK_INFO);
                        }
                    };
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Dispatches on the view id; with no bound service the play, pause and stop buttons do
            // nothing.
            final int viewId = view.getId();

            // Before playing, the service receives this activity's playlist and a zero resume
            // position, so playback starts from the beginning of the current track.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    int trackIndex;

                    // Attempt to ensure that the playlist in the service is up to date.
                    audioService.setPlaylist(playlist);

                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Always start playing at the current track.
                    trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);

                    // The command goes to the already running service as a start intent; the
                    // service's broadcasts then update this screen.
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing another playlist or none, only the local selection
                // moves back one track and the rows are redrawn; no playback starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Start paused at the previous track.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Start paused at the next track.
                    if (playlist != null) {
                        // The MANUAL reason is passed so the playlist can tell a user skip from
                        // automatic advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode also persists the choice
                // and shows the toast text.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting each step and
                // naming it in a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased is "audio", and "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        final String entityType = "Audio";
        final String suffix = "_event";
        return entityType.toLowerCase() + suffix;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        // onCreateTrackMenu adds each entry with the request type as its group id and the track
        // index as its item id, so both are read back here.
        final int trackItem = item.getItemId();

        // An item id of -1 carries no track index, so the selection goes to the base activity
        // unchanged.
        if (trackItem != -1) {
            final int audioRequestType = item.getGroupId();
            switch (audioRequestType) {
                default:
                    processed = super.onContextItemSelected(item);
                    break;
                // Setting a sound needs write-settings access first and then storage permission;
                // when write access is missing the request is parked in the pending fields until
                // the settings screen returns.
                case AUDIO_REQUEST_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(AUDIO_REQUEST_SET_RINGTONE, trackItem);
                        } else {
                            requestWriteSettingsPermission(AUDIO_REQUEST_SET_RINGTONE, trackItem);
                        }
                    }
                    // The item counts as handled even when its feature flag is off, so it never
                    // reaches the base activity.
                    processed = true;
                    break;
                case AUDIO_REQUEST_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(AUDIO_REQUEST_SET_NOTIFICATION_SOUND, trackItem);
                        } else {
                            requestWriteSettingsPermission(AUDIO_REQUEST_SET_NOTIFICATION_SOUND, trackItem);
                        }
                    }
                    processed = true;
                    break;
                case AUDIO_REQUEST_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(AUDIO_REQUEST_SET_ALARM_SOUND, trackItem);
                        } else {
                            requestWriteSettingsPermission(AUDIO_REQUEST_SET_ALARM_SOUND, trackItem);
                        }
                    }
                    processed = true;
                    break;
                case AUDIO_REQUEST_SHARE:
                    if (shareMenuEnabled) {
                        // Shares text describing the chosen track through an ACTION_SEND chooser;
                        // a missing playlist or item shows an error toast and nothing is sent.
                        Intent intent = null;
                        if (playlist != null) {
                            // getItem may return null for this index, which is reported instead of
                            // sharing nothing.
                            AudioItem selectedItem = playlist.getItem(trackItem);
                            if (selectedItem != null) {
                                String linkText = buildNowPlayingText(selectedItem);
                                // An empty text falls back to the listening_to message with the
                                // app's name.
                                if (linkText.length() == 0) {
                                    linkText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, linkText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    processed = true;
                    break;
                // Both play request groups play the chosen index through playTrack.
                case AUDIO_REQUEST_PLAY: {
                    playTrack(trackItem);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                }
                case AUDIO_REQUEST_PLAY_TRACK: {
                    playTrack(trackItem);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                }
                case AUDIO_REQUEST_PAUSE: {
                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track; any other row is ignored.
                    boolean matchingPlaylist = false;
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        matchingPlaylist = true;
                    }
                    if (matchingPlaylist) {
                        if (playlist.isCurrentIndex(trackItem)) {
                            audioService.resumePosition = 0;
                            // Turning off auto-play keeps the service from resuming on its own
                            // after this pause.
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    processed = true;
                    break;
                }
                // Stop follows the same rule as pause: only the current track of this playlist is
                // affected.
                case AUDIO_REQUEST_STOP: {
                    boolean matchingPlaylist = false;
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        matchingPlaylist = true;
                    }
                    if (matchingPlaylist) {
                        if (playlist.isCurrentIndex(trackItem)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    processed = true;
                    break;
                }
                // Only cacheable, non-live items are downloaded; the bound cache service is called
                // directly, and otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
                case AUDIO_REQUEST_DOWNLOAD_PLAY: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackItem);
                        if (selectedItem != null) {
                            // Start download and start playing when ready.
                            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    processed = true;
                    break;
                }
                // Same as the download-and-play case but with AUTOPLAY false in the intent and
                // false as the third argument in the direct call.
                case AUDIO_REQUEST_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackItem);
                        if (selectedItem != null) {
                            // Start download.
                            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    processed = true;
                    break;
                }
                // Stopping a download needs the bound cache service; there is no intent fallback
                // for this request.
                case AUDIO_REQUEST_STOP_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackItem);
                        if (selectedItem != null) {
                            // Stop download
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    processed = true;
                    break;
                }
                // Deletes the cached copy through the bound service or, when unbound, through a
                // DELETE intent carrying the uri.
                case AUDIO_REQUEST_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackItem);
                        if (selectedItem != null) {
                            // Remove item from cache
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                }
                // Storing the item and showing the progress dialog starts the fetch in
                // onPrepareDialog; showTrackInfo later replaces the progress dialog with the info
                // dialog.
                case AUDIO_REQUEST_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackItem);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    processed = true;
                    break;
                }
                // If the row is the service's current track, playback is rewound to 0 and the
                // cached progress reset; otherwise only the cached progress is reset, which needs
                // the bound cache service.
                case AUDIO_REQUEST_RESET_PROGRESS: {
                    if (audioService != null && playlist != null) {
                        boolean done = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackItem)) {
                            // Same playlist loaded in audioService so reset playing track.
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(trackItem), 0);
                            }
                            done = true;
                        } else if (audioCacheService != null) {
                            // Track not playing but may still be in cache.
                            audioCacheService.setProgress(playlist.getItemUri(trackItem), 0);
                            done = true;
                        }
                        // Rows are redrawn only when a reset was actually made.
                        if (done) {
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;
                }
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        // True means the selection was consumed here.
        return (processed);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Omitted when null; the restore in onCreate then reads null, which means no fetch was
        // running.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html",lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its scroll view
        // exists; otherwise the previous value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);

        // These flags let onCreate restore the refresh state without asking the manager again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause so refreshList can scroll back to it later.
        super.onPause();
        /*
         * Save the current place in the list so can return to that position when
         * the Activity is restored.
         */
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running track info loader so it does not deliver results to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // processed stays false for unlisted ids, which then go to the base activity.
        switch (item.getItemId()) {
            default:
                break;
            case R.id.goto_current_track: {
                // The go-to-current-track item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position and player state before asking the manager to expand the
                // playlist again.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            // When the service is prepared the text comes from its now-playing title, skipped if
            // empty or equal to the no_track text, and a remote item's uri is appended after a
            // space. For title "Song A" with a remote uri the message is the listening_to text for
            // "Song A", a space, and the uri.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " "; // Add space between metadata or default string and url.
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                processed = true;
                break;
            }
            // The two shuffle items leave processed false, so after the mode change the item is
            // also passed to the base activity.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the base activity.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
        }
        return (processed || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: the resultCode is not used; canWriteSettings
        // checks the real setting, and if access was granted the parked request moves on to the
        // storage permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingResultCode);
                }
            } else {
                // Without write access the parked request is dropped.
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the request type passed to requestPermissions, that is one of the
        // three set-as-sound groups, and the parked track index says which track to use.
        switch (requestCode) {
            case AUDIO_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case AUDIO_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case AUDIO_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The parked request is cleared after every permission result, granted or not.
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // A negative index from the adapter is ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex) {
        // An index outside the playlist adds nothing, leaving the menu without entries.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // The track info entry is offered only when the item exists; the group id is the
                // request type and the item id is the track index.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(AUDIO_REQUEST_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with phone hardware, as reported by
            // hasCellularPhone.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                contextMenu.add(AUDIO_REQUEST_SET_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(AUDIO_REQUEST_SET_NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(AUDIO_REQUEST_SET_ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(AUDIO_REQUEST_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass that reconciles the cache records of every playlist item with what is on
     * storage and with the service's playback state, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio258537 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parameterArray) {
            boolean refreshList = false;

            // Both the playlist and the cache service are needed; without them the task returns
            // false and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // cleanup is whether caching is enabled; deferredDownload is whether queued items
                // should be downloaded automatically.
                boolean cleanup = CacheSettings.isCacheEnabled();
                boolean deferredDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as the playing track.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // After cancellation the loop keeps counting but skips the work for the
                        // remaining items.
                        if (!isCancelled()) {
                            AudioItem playlistItem = activity.playlist.getItem(i);
                            if (playlistItem != null) {
                                String url = playlistItem.uri;
                                boolean sameTrack = AudioItem.areSame(playlistItem, currentItem);
                                if (activity.audioCacheService.contains(url)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                    // A cached flag is cleared when caching is disabled or the
                                    // file is missing. With cleanup false, !(false && ...) is
                                    // true, so every cached item is marked not cached.
                                    if (cacheItem.cached && !(cleanup && activity.isCachedFilePresent(url))) {
                                        activity.audioCacheService.setCached(url, false);
                                        refreshList = true;
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued items are downloaded now when auto-download is on,
                                    // but only if cacheable and not live.
                                    if (deferredDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                        if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(playlistItem.uri, false, false);
                                        }
                                    } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                            (!samePlaylist || !sameTrack)) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                                // The row for the service's current track takes its state from the
                                // service: streaming, playing or paused; a stopped service leaves
                                // it as it is.
                                if (samePlaylist && sameTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            refreshList = true;
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            refreshList = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked against storage.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (!isCancelled()) {
                            AudioItem playlistItem = activity.playlist.getItem(i);
                            if (playlistItem != null) {
                                String url = playlistItem.uri;
                                if (activity.audioCacheService.contains(url)
                                        && activity.audioCacheService.getItem(url).cached
                                        && !(cleanup && activity.isCachedFilePresent(url))) {
                                    activity.audioCacheService.setCached(url, false);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boxed result tells onPostExecute whether any record changed.
            return new Boolean(refreshList);
        }

        @Override
        protected final void onPostExecute(Object parameterObject) {
            Boolean refreshListValue = (Boolean) parameterObject;
            // Redraws rows only when a change was found and the task was not cancelled.
            if (!isCancelled() && refreshListValue && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if (playingThisPlaylist) {
                if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE");
                    intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
                    // stateName must be the name of a PlaybackState constant; valueOf throws for a
                    // null or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Stopped resets the seek bar and time to the start, shows the play
                        // button, stops the pause blink with the time left visible, and clears the
                        // title unless it already shows the no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing takes the title from the service and shows the pause button
                        // while the track loads.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // updateSeekBar refreshes the duration and, while playing, starts the
                            // once-a-second progress updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows the play button and starts blinking the current time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the rows so per-track state indicators follow the
                    // service.
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only once the seek bar has been found.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string instead of a blank title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Ignore the track title from the audioService if already have a user-friendly title.
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a broadcast without one changes nothing.
                    String errorMessage = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /*
         * Intentionally does nothing.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Each action corresponds to one manager request made by requestPlaylistLoad,
            // expandPlaylist or savePlaylist.
            String action = intent.getAction();

            if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service may adopt the loaded playlist when it has none or holds the same
                // playlist as the one this activity had before the broadcast.
                boolean restorePlayer = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Can restore playlist if found matching playlist or if none exists.
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
                        restorePlayer = true;
                    }
                }
                // The persisted modes are read first and applied to the loaded playlist, so the
                // user's last choice overrides whatever modes were saved in it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands back its playlist through a static getter rather than through
                // the broadcast's extras.
                Playlist loadedPlaylist = Audio258537_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the recently loaded playlist so can load quickly next time.
                    savePlaylist();

                    if (restorePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();

                    // Blink the position while paused.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Unable to load playlist so add files from automatic expansion.
                expandPlaylist();
            } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restorePlayer = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Can restore playlist if found matching playlist or if none exists.
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
                        restorePlayer = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Expansion is handled like a load, but without an explicit save here;
                // expandPlaylist already asks the manager to save after expanding.
                Playlist expandedPlaylist = Audio258537_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restorePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh progress is hidden whether or not an expanded playlist was
                // delivered.
                hideRefreshMenuItem();
            } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status needs action here: it hides the refresh progress;
                // other error statuses are ignored.
                String statusName = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenuItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Hand the newly loaded playlist to the playback service, keeping the current track if it is the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; a service with no playlist
        // simply receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.checkState();

                // Make sure don't modify again if service already is using the loaded playlist.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // When the service is playing some other playlist it is left untouched and
                    // keeps its own list.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused if it still points at the item the service is
                    // playing; otherwise the item is looked up in the new list. For example, if
                    // expansion inserted two tracks before the playing one at index 3, indexOf
                    // returns 5 and the new list's current index becomes 5.
                    int playlistIndex = audioServicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        // Track changed so will need to find new index because may have moved when expanded.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                // The current track was not in the playlist, so try looking for a match based on the url.
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Save the current state of the audio player.
                newPlaylist.playerState = audioService.getState();
            }
            // This is reached both when the service had no list and when it had a matching one.
            // The resume position is reset so playback does not resume from a stale offset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // The following Components deal with Ringtones.
    ////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Update the position indicator in the bottom bar.
    protected void setCurrentTimeText(String currentTimeText) {
        // The view is looked up on first use and again after onStop clears it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    protected void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. With lastBadHtml null and
     * value "x" it returns true; a value equal to lastBadHtml, or a null value, returns false.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    // True if the cache service has a file on storage for the url.
    private boolean isCachedFilePresent(String url) {
        // False for an unbound cache service or an empty url; otherwise checks that the file path
        // the cache service gives for the url exists.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /*
     * Track information task handling.
     */
    void showTrackInfo(final AudioItem track, final AudioTrack audioTrack) {
        // Clears the fetch state at once, and the dialog work is posted to the handler so it runs
        // on the UI thread whatever thread delivered the result.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    removeDialog(Audio258537.DIALOG_GETTING_TRACK_INFO);
                    // Any track other than the object AudioTrack.empty() returns is treated as
                    // real stream metadata.
                    if (audioTrack != null && audioTrack != AudioTrack.empty()) {
                        String eol = System.getProperty("line.separator");

                        // Display the metadata that was found.
                        String title = audioTrack.getSongTitle();
                        if (title.length() > 0) {
                            // The item title and the stream's song title are joined by a blank
                            // line; item "Radio" with song "Live" gives "Radio", an empty line,
                            // then "Live".
                            trackInfoTitle = track.title + eol + eol + title;
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero status reads as online; the listener, peak, maximum and
                        // bitrate lines follow, each on its own line.
                        trackInfoShoutcast = (audioTrack.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners, audioTrack.currentListeners, audioTrack.uniqueListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_peak_listeners, audioTrack.peakListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_max_listeners, audioTrack.maxListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_bitrate, audioTrack.bitrate);
                    } else {
                        // Display the placeholder name and no metadata.
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those rows for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the dialog from the fields set
                    // above.
                    showDialog(Audio258537.DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /*
     * Save the list position and the current state of the audio player.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty or unlaid-out
            // list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences uses a file private to this activity, separate from APP_SHARED_PREFS
            // where the shuffle and repeat modes live.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Save the current position in the list.
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are stored only when a playlist
                        // exists; commit writes synchronously before returning.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Refresh the UI elements (the list of RecyclerView items).
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls hand the existing adapter the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258537));
            } else {
                PlaylistAdapter playlistAdapter;
                playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Initialize the list view position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final String listIndexKey = "listIndex";
                int listIndex;

                // Scrolls to the row saved by savePlaybackState, or to the top when nothing was
                // saved.
                listIndex = preferences.getInt(listIndexKey, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // playlist; playback of this playlist is not interrupted.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    int index = 0;
                    playTrack(index);
                }
                pendingRefresh = false;
            }
        }
    }

    private void setTrackTitle(String message) {
        // The text is kept in statusText so it survives recreation and can be compared with later
        // service updates.
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private boolean isPlayingThisPlaylist() {
        boolean playingSelected = false;
        // True only when a service is bound and its playlist is the same playlist as this
        // activity's.
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            playingSelected = true;
        }
        return (playingSelected);
    }

    /*
     * Build a default text to send to other apps saying what is being played.
     */
    private String buildNowPlayingText(AudioItem item) {
        // With a title and extra metadata the text is "title (artist, album, year)" with empty
        // parts left out; title "Song", no artist, album "Alb" and year "1999" gives "Song (Alb,
        // 1999)". Remote items add a space and their uri.
        String metadataText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    metadataText = title + " (";
                    if (hasArtist) {
                        metadataText += artist;
                        if (hasAlbum) {
                            metadataText += ", " + album;
                        }
                        if (hasYear) {
                            metadataText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadataText += album;
                        if (hasYear) {
                            metadataText += ", " + year;
                        }
                    } else if (hasYear) {
                        metadataText += year;
                    }
                    metadataText += ")";
                } else {
                    metadataText = title;
                }
                if (item.isRemote()) {
                    if (metadataText.length() > 0) {
                        metadataText += " ";
                    }
                    metadataText += item.uri;
                }
            } else {
                // Without a title the uri is used as the description; an empty uri leaves it
                // empty.
                title = item.uri;
                if (title == null || title.length() == 0) {
                    title = "";
                } else {
                    metadataText = title;
                }
            }
        }
        // The description is always wrapped in the listening_to string.
        String message = getString(R.string.listening_to, metadataText);
        return (message);
    }

    private void setAsSound(int trackItem, int ringtoneType) {
        // Setting a sound requires mounted external storage; otherwise a toast names the sound
        // type and nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index gives null here instead of reaching getItem.
                AudioItem selectedItem = playlist.isValidIndex(trackItem) ? playlist.getItem(trackItem) : null;
                if (selectedItem != null) {
                    // Live streams cannot be set as a sound, and a ringtone cannot be set on a
                    // device without phone hardware; each case shows its own toast.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Not for cellular and setting ringtone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Launch a service to get the ringtone file and set it properly.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // The set-as-sound service receives the item, the playlist folder and the
                        // ringtone type, and reports back through SetRingtoneReceiver.
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;

        // 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the only
        // values setAsSound passes; any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 1:
                soundTypeName = getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = getString(R.string.alarm_sound);
                break;
        }
        return (soundTypeName);
    }

    private void playTrack(int trackIndex) {
        // The playlist's current index is set first so the playlist handed to the service already
        // points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter;
        // The item is taken from the adapter; without an adapter, or with no item at that index,
        // nothing is sent to the service.
        playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentitem = (playlistAdapter != null) ?
                (AudioItem) playlistAdapter.getItem(trackIndex) : null;

        // Found the item, so it is OK to proceed.
        if (currentitem != null) {
            if (audioService != null) {
                Intent intent;

                // Attempt to ensure that the playlist in the service is up to date.
                audioService.setPlaylist(playlist);

                // Always start playing at the beginning of a track.
                audioService.resumePosition = 0;
                // Auto-play is turned off before the explicit play command.
                audioService.setAutoPlay(false);
                // The play intent carries only the track index; unlike the play button it adds no
                // player type extra.
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clear to force it to be read again.
                titleView = null;
                // If the service is not bound yet, it is bound with the same intent and
                // onServiceConnected refreshes the controls; otherwise the seek bar is refreshed
                // now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android 6.0 no runtime check exists, so write access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return (canWriteSettings);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the button code it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestType, int trackItem) {
        // The request is parked before the dialog, so onActivityResult can resume it after the
        // system settings screen closes.
        pendingRequestCode = requestType;
        pendingResultCode = trackItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            // Any button other than positive is handled like cancel and drops the
                            // parked request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Not allowed to set ringtone.
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where the user grants this app
                                // permission to modify system settings; the result returns with
                                // REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan");
                                intent.setData(uri);
                                Audio258537.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Not allowed to set ringtone.
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                }
        );
    }

    private void requestStoragePermissionAndSet(final int requestType, final int trackItem) {
        // Parked again here so onRequestPermissionsResult knows the track when permission arrives
        // asynchronously.
        pendingRequestCode = requestType;
        pendingResultCode = trackItem;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, a confirm dialog explains the need
            // first and requests the permission only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Not allowed to set ringtone.
                                        pendingRequestCode = -1;
                                        pendingResultCode = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio258537.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Not allowed to set ringtone.
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the permission is requested directly; the request type
                // doubles as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Storage permission already granted: the sound is set now and the parked request
            // cleared.
            switch (requestType) {
                default:
                    break;
                case AUDIO_REQUEST_SET_RINGTONE: {
                    setAsSound(trackItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case AUDIO_REQUEST_SET_NOTIFICATION_SOUND: {
                    setAsSound(trackItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case AUDIO_REQUEST_SET_ALARM_SOUND: {
                    setAsSound(trackItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingResultCode = -1;
        }
    }

    private boolean hasCellularPhone() {
        // Defaults to true when no TelephonyManager is available; a phone type of 0 is
        // TelephonyManager.PHONE_TYPE_NONE, meaning no phone hardware.
        boolean hasCellularPhone = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phoneManager != null) {
            int phoneType = phoneManager.getPhoneType();
            hasCellularPhone = (phoneType != 0);
        }
        return (hasCellularPhone);
    }

    private void showRefreshMenuItem() {
        // Expands the refresh item's action view if the menu exists; otherwise records the request
        // for onCreateOptionsMenu to act on.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshMenuItem() {
        // Also clears any deferred show request, so a menu created later does not expand the item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the seek bar and time display for the current track.
     */
    private void updateSeekBar() {
        String currentTimeText;
        int position;

        // Looked up fresh on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only update play status and time if this Activity is being used for this track.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // Until the service is prepared, duration and position are not read and the bar
                // stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView means the title was cleared by onStop or playTrack and
                    // needs the service's text again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    // A position of -1 means none is known yet and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                    }
                    String totalTimeText;
                    position = audioService.getDuration();
                    if (position != -1) {
                        totalTimeText = TimeFormat.format(position);
                        setTotalTimeText(totalTimeText);
                    } else {
                        totalTimeText = "0:00";
                        setTotalTimeText(totalTimeText);
                    }

                    // Continue to update the seekbar, if still playing.
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater cycle about a second later; it keeps posting
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. User drags seek the service only while
                // it plays this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String currentTimeText = TimeFormat.format(progress);
                                    setCurrentTimeText(currentTimeText);
                                }
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button only while this playlist is playing.
        boolean playVisible = !(isPlaying && isPlayingThisPlaylist());
        ImageButton button;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                button = playButton;
                button.setVisibility(View.VISIBLE);
            } else {
                button = playButton;
                button.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                button = pauseButton;
                button.setVisibility(View.GONE);
            } else {
                button = pauseButton;
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    // A color of -1 means use the primary color of the toolbar theme.
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // The text color of the toolbar theme becomes the active color; if the theme
                // attribute is missing, the previous active color is kept.
                activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // Inactive starts equal to active and is then derived from it through the toolbar theme
        // when one is found.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Transport buttons and time texts use the active color; shuffle and repeat start faded
        // until their indicator updates pick the right color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current icon and only switches it to the active color; every other
            // mode shows the shuffle icon faded.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    // Sequential play is standard, so should be faded.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                // Off is the default, so should be faded.
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Single-track repeat uses its own icon; all-tracks repeat uses the plain repeat
                // icon, both in the active color.
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist is reordered immediately when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's copy is updated separately, since it may be another object or another
        // playlist entirely.
        Playlist serviceListObject = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (serviceListObject != null) {
            serviceListObject.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Always shuffle the playlist in the audio service if using a different list.
                boolean sameList = false;
                if (playlist != null) {
                    // When the service's list already has the same order as the local one, it is
                    // not shuffled a second time.
                    sameList = serviceListObject.hasSameOrder(playlist);
                }
                if (!sameList) {
                    serviceListObject.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The mode is persisted so getShuffleMode returns it on later calls and in later sessions.
        SharedPreferences settings = getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String shuffleModeString = shuffleMode.name();
                editor.putString(PREF_PLAYLIST_MODE, shuffleModeString);
                editor.commit();
            }
        }
        // Menu selections pass null, so only the button toggles show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /*
     * Start the PlaylistManager to load the playlist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved
        // file older than maxAgeMillis is not loaded.
        Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.action.LOAD",
                null, this, Audio258537_PlaylistManager.class);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
                "Audio258537_playlist.json");
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // The stored name wins, defaulting to SEQUENTIAL. valueOf returns a constant or throws, so
        // the fallbacks below are reached only when settings is null.
        SharedPreferences settings = getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeName = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Same lookup as the shuffle mode, defaulting to OFF when nothing is stored.
        SharedPreferences settings = getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service, the local playlist and the indicator, then persists it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String repeatModeString = repeatMode.name();
                editor.putString(PREF_REPEAT_MODE, repeatModeString);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One toast is created lazily and reused, so rapid taps update its text rather than
            // stacking toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /*
     * Build playlist from the resource-array(s) to create list of what to play.
     */
    private void expandPlaylist() {
        // Expansion is delegated to the manager service: an empty playlist with this screen's id,
        // modes and class is handed over statically, and the intent carries the resource arrays to
        // expand into it.
        Intent managerIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio258537_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio258537/playlist_738428_647135_258537";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Use the current set of rules for shuffle and repeat for the newly-expanded playlist.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        String className = getClass().getName();
        expander.className = className;
        Playlist expandPlaylist = expander.build();
        // The manager reads the playlist set here when it handles the EXPAND intent, so this must
        // happen before startService.
        Audio258537_PlaylistManager.setCurrentPlaylist(expandPlaylist);

        managerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio258537_track_files);
        managerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio258537_track_titles);
        managerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio258537_track_descriptions);
        managerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio258537_track_types);
        managerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
                "Audio258537_playlist.json");
        // Asks the manager to save the expanded playlist itself, which is why the expanded
        // broadcast handler does not save.
        managerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(managerIntent);
        // Shows refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshMenuItem();
    }

    private void savePlaylist() {
        // Like expandPlaylist, the playlist is passed to the manager through the static setter
        // before the SAVE intent is sent.
        Intent managerIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258537.PlaylistManager.action.SAVE",
                null, this, Audio258537_PlaylistManager.class);
        managerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
                "Audio258537_playlist.json");

        Audio258537_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups; the first three are also permission request codes.
    private static final int AUDIO_REQUEST_SET_RINGTONE = 1;
    private static final int AUDIO_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * These groups are matched in onContextItemSelected, so each value must be distinct.
     */
    private static final int AUDIO_REQUEST_SHARE = 4;
    private static final int AUDIO_REQUEST_TRACK_INFO = 6;
    private static final int AUDIO_REQUEST_DOWNLOAD_PLAY = 11;
    private static final int AUDIO_REQUEST_DOWNLOAD = 12;
    private static final int AUDIO_REQUEST_STOP_DOWNLOAD = 13;
    private static final int AUDIO_REQUEST_PLAY = 14;
    private static final int AUDIO_REQUEST_PLAY_TRACK = 15;
    private static final int AUDIO_REQUEST_PAUSE = 16;
    private static final int AUDIO_REQUEST_STOP = 17;
    private static final int AUDIO_REQUEST_RESET_PROGRESS = 18;
    private static final int AUDIO_REQUEST_DELETE_DOWNLOAD = 19;

    /**
     * Request code for the write-settings screen; it differs from the set-as-sound codes used for
     * permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Posted on the seek bar once a second while playing; each run updates the bar and time and
     * reposts only if the service is still playing, so the cycle ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the current track position.
                    int position = audioService.getCurrentPosition();
                    final String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // Display the currently-active time.
                        currentTimeText = TimeFormat.format(position);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        // Position not yet known, so just initialize the display.
                        seekBar.setProgress(position);
                        currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                    }
                    if (audioService.isPlaying()) {
                        // Continue to update the indicator about every second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Preference file shared with the rest of the app, holding the shuffle and repeat mode names.
     */
    private static final String APP_SHARED_PREFS = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity";
    
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; serviceBound marks the bind as
            // complete.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Display the total time of the track, in case already playing.
            Audio258537.this.updateSeekBar();
            // If the service is already paused, the time starts blinking right away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty copy of this playlist, the activity
                // adopts that same object so both share one current index; otherwise the service
                // receives the activity's playlist.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Current playlist matches what is in the playback service, so use the service's copy.
                        playlist = audioServicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The playback service didn't have a playlist, or there was an empty list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that waited for the service starts track 0 now and is cleared.
                if (pendingRefresh) {
                    int index = 0;
                    playTrack(index);
                    pendingRefresh = false;
                }
            }
            // Indicators are redrawn from the persisted modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; onStop decides whether to unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service is told which cache file this screen uses.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the cache handle.
            cacheBound = false;
            cacheStore = null;
        }
    };
    
    // Toggles the visibility of the current time while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick flips the current time between visible and invisible; the timer is
                // started on Paused and stopped on the other states, which set the time visible
                // again.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
}
