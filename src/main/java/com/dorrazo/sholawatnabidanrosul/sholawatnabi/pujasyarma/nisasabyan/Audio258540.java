/*
 * Drives a playlist screen for bundled audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and controls playback by binding to AudioService and sending it play, pause, stop,
 * previous and next intents. The service answers with broadcasts, which AudioServiceReceiver turns
 * into seek bar, button, title and blink updates, but only while the service holds this screen's
 * playlist. Expandable playlists are loaded, expanded and saved through
 * Audio258540_PlaylistManager, which passes the Playlist through its static current-playlist slot
 * and reports back through broadcasts that PlaylistManagerReceiver handles. onStart binds the
 * service and registers the receivers, and onStop undoes both.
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
 * Acts as the click listener for the control buttons and as both playlist adapter callbacks.
 * refreshList passes this activity to PlaylistAdapter for row taps (onTrackSelected) and row
 * context menus (onCreateTrackMenu), so adapter events land here.
 */
public class Audio258540 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Static helper shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper sNavigationHelper = new AndromoActivity.ActivityHelper();
    private static boolean sFirstLaunch = true;
    /**
     * -1 means the app-name resource has not been looked up yet. onCreate resolves it through
     * AppInfo, and the share actions use it for the fallback text when no track text is available.
     */
    int appNameResId = -1;
    /**
     * The playlist this screen shows. It is replaced when a load or expansion broadcast arrives,
     * and on service connection it is swapped for the service's own Playlist object whenever
     * isSamePlaylist matches.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Most methods check it
     * for null because the connection arrives asynchronously after onStart.
     */
    private AudioService audioService;
    private CacheHandle cacheStatusInfo;
    /**
     * Each of the three receivers is created and registered in onStart only while null, and
     * unregistered and nulled in onStop. A null value therefore means the receiver is not
     * registered.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the next refreshList that finds a bound service, or the next service connection,
     * starts row 0 and clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks a
     * configuration change in progress.
     */
    private boolean retainingConfig;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays the request once the item is found, and the value survives
     * recreation through saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It is set true only for expandable
     * playlists, and onCreateOptionsMenu removes the entry otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Scroll offset of the track-info dialog's description. It is captured in onSaveInstanceState
     * while the dialog shows and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the content of dialog 2. showTrackInfo fills them,
     * onPrepareDialog renders them, and they are saved and restored so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. It is non-null from the group 6 menu choice until
     * showTrackInfo or a failure clears it, and it is parcelled into saved state under
     * GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is kept so that cancelling the progress dialog or onDestroy
     * can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewMetadata compares against this value; volatile makes writes visible across threads. It
     * round-trips through saved state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources describe an expandable playlist. It decides the load, expand and
     * save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog (id 2) is showing. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to pick a zero max age when reloading.
     */
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType downloadMode = PlayerType.STREAM;
    /**
     * Background for the music controls bar, applied when onToolbarSwatchReady receives a real
     * colour.
     */
    private int musicControlsColor;
    private Toast trackToast = null;
    /**
     * primaryColor and inactiveColor start at a fixed value that applyToolbarColors overwrites in
     * onCreate and again when the toolbar swatch is ready. Active controls use primaryColor; the
     * shuffle and repeat icons use inactiveColor when off.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind a second time before the callback arrives.
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    /**
     * The refresh action item captured in onCreateOptionsMenu. It is null before the menu exists
     * or when the refresh entry was removed, and the spinner helpers test it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Feature switches read when building and handling the row context menu. A false value hides
     * that entry or makes its selection a no-op.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareButtonVisible = true;
    /**
     * Cancelled and dropped in onStop so a background scan does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The control views are looked up lazily and looked up again whenever the cached reference is
     * null. onStop nulls trackTitleView and seekBar so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored across recreation.
     */
    private String statusText;
    /**
     * Phase of the blink timer: each tick applies this value to the time label and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, on the main thread, so runnables posted to
     * it run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * pendingRequestCode and pendingItemIndex park a sound-setting request while a permission
     * prompt or the settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Maps the RingtoneManager type codes used here to a label for error toasts: 1 ringtone, 2
     * notification sound, 4 alarm sound. Any other code throws IllegalArgumentException, so
     * callers must pass one of these three.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeDescription;
        switch (soundType) {
            case 1:
                soundTypeDescription = this.getString(R.string.ringtone);
                break;
            case 2:
                soundTypeDescription = this.getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeDescription = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeDescription;
    }

    /**
     * Entry point for setting a sound once write-settings access exists. Request codes 1, 2 and 3
     * come from context menu groups 1, 2 and 3. If storage write access is granted, the sound is
     * set at once; otherwise the user sees a rationale dialog or the system prompt, and
     * onRequestPermissionsResult finishes the job later using the parked row.
     */
    private void checkStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        // Without PERMISSION_GRANTED, storage write access is missing.
        // The request code and row are kept in the pending fields because the permission result
        // carries only the request code.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale when the permission was denied before without "don't
            // ask again". In that case a confirm dialog runs before the system prompt.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                // showConfirmDialog attaches this one listener to both OK and Cancel, so the
                // switch tells them apart by which: -1 is DialogInterface.BUTTON_POSITIVE and -2
                // is BUTTON_NEGATIVE. Only the positive button goes on to the system prompt; every
                // other outcome clears the parked request.
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio258540.this.pendingRequestCode = -1;
                                Audio258540.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                // pendingRequestCode equals the requestCode stored at the top, so
                                // onRequestPermissionsResult receives the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio258540.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio258540.this.pendingRequestCode);
                                break;
                            default:
                                Audio258540.this.pendingRequestCode = -1;
                                Audio258540.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or tapping outside the dialog abandons the request just like
                        // Cancel.
                        Audio258540.this.pendingRequestCode = -1;
                        Audio258540.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request goes straight to the system prompt. The
                // pending fields stay set because the result callback reads pendingItemIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the request code is converted to a ringtone type
            // at once: 1 gives 1, 2 gives 2, and 3 gives 4. For example, the alarm menu entry
            // passes request code 3 and ends in setAsSound(index, 4).
            switch (requestCode) {
                case 1:
                    this.setAsSound(index, 1);
                    break;
                case 2:
                    this.setAsSound(index, 2);
                    break;
                case 3:
                    this.setAsSound(index, 4);
            }

            // The request was handled synchronously, so nothing stays parked.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. With lastBadHtml "a" and URL "b"
     * the result is true and onPrepareDialog downloads fresh stream data; with URL "a" it is false
     * and the item is shown through ShowTrackInfoTask instead.
     */
    private boolean hasNewMetadata(String htmlUrl) {
        boolean newBadUrl = htmlUrl != null && !htmlUrl.equals(this.lastBadHtml);
        return newBadUrl;
    }

    /**
     * Starts playback of one row. The local current index always moves first. The play request is
     * sent only when the adapter returns an item for the index and the service is connected; then
     * the service gets this playlist, a zero resume position and the TRACK_INDEX extra.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if(adapter != null) {
            trackItem = (AudioItem) adapter.getItem(index);
        }

        if(trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // A zero resume position makes the chosen track start from its beginning, not from
            // where an earlier track stopped.
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            // The intent targets the service's own play action and class, so whatever AudioService
            // subclass is bound receives it.
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", index);
            // startService marks the service as started, so playback keeps running after onStop
            // unbinds.
            this.startService(serviceIntent);
            // updateSeekBar reloads the title from the service only while trackTitleView is null,
            // so clearing it here forces the new track's text to show.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                // The same intent is reused for binding. bindRequested blocks a duplicate bind
                // from onStart until onServiceConnected runs.
                this.bindRequested = true;
                this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the seek bar can be refreshed at once; otherwise
                // onServiceConnected refreshes it.
                this.updateSeekBar();
            }
        }

    }

    /**
     * Builds share text for one item. A titled item becomes the title plus a parenthesised list of
     * whichever of artist, album and year are non-empty, joined by ", ". For example title "Song",
     * artist "A", no album and year "2000" gives "Song (A, 2000)". An untitled item falls back to
     * its uri. The result is always passed through the listening_to format string, even when the
     * item is null.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String nowPlaying = "";
        String track;
        if(trackItem != null) {
            track = trackItem.title;
            if(track != null && track.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean appendYear = false;
                boolean appendAlbum = false;
                boolean appendArtist = false;
                if(artist != null && artist.length() > 0) {
                    appendArtist = true;
                }

                if(album != null && album.length() > 0) {
                    appendAlbum = true;
                }

                if(year != null && year.length() > 0) {
                    appendYear = true;
                }

                // The parentheses are added only when at least one of artist, album and year has
                // text, so a bare title stays bare.
                if(appendArtist || appendAlbum || appendYear) {
                    track = track + " (";
                    if(appendArtist) {
                        track = track + artist;
                        if(appendAlbum) {
                            track = track + ", " + album;
                        }

                        if(appendYear) {
                            track = track + ", " + year;
                        }
                    } else if(appendAlbum) {
                        track = track + album;
                        if(appendYear) {
                            track = track + ", " + year;
                        }
                    } else if(appendYear) {
                        track = track + year;
                    }

                    track = track + ")";
                }

                // Remote items get a space and their uri after the title text; local items use the
                // title text alone.
                if(trackItem.isRemote()) {
                    nowPlaying = track;
                    if(track.length() > 0) {
                        nowPlaying = track + " ";
                    }

                    nowPlaying = nowPlaying + trackItem.uri;
                } else {
                    nowPlaying = track;
                }
            } else {
                // Without a title the uri becomes the whole text, and it stays empty when the uri
                // is null or empty too.
                track = trackItem.uri;
                if(track != null && track.length() > 0) {
                    nowPlaying = trackItem.uri;
                }
            }
        }

        track = this.getString(R.string.listening_to, new Object[]{nowPlaying});
        return track;
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, updates the
     * icon, saves the mode under PLAYLIST_MODE, and shows the tip if one is given. Choosing
     * SHUFFLE reorders the local list at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String tip) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no local list or hasSameOrder
            // reports that the two lists differ in order. When they already share the local order,
            // a second shuffle is skipped.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        // The named preferences file is shared with getShuffleMode and getRepeatMode, which read
        // the saved mode back. commit writes synchronously, so a read right after sees the new
        // value.
        SharedPreferences pref = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(tip != null && tip.length() > 0) {
            this.showToast(tip);
        }

    }

    /**
     * SHUFFLE tints the existing drawable with primaryColor. SEQUENTIAL and any other mode reset
     * the drawable and tint it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The service gets the new repeat mode first, then the local list. The icon and the
     * REPEAT_MODE preference follow, so the menu checkmarks and the next getRepeatMode agree with
     * the change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String tip) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences pref = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(tip != null && tip.length() > 0) {
            this.showToast(tip);
        }

    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the plain icon, both in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Shows exactly one of play and pause. Pause is visible only when the caller says playing and
     * the service holds this screen's playlist; for example, if the service plays another list,
     * play stays visible here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Rebuilds the seek bar state from the service. The bar is enabled only while the service
     * holds this playlist. Once the player is prepared, max becomes the duration and the position
     * and time labels are filled, with -1 positions shown as 0:00. A one-second progress tick is
     * scheduled while playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        int duration;
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is fetched only when no title view is cached. playTrack and onStop
                    // null that view so the service text is read again.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String text;
                    duration = this.audioService.getCurrentPosition();
                    if(duration != -1) {
                        this.seekBar.setProgress(duration);
                        text = TimeFormat.format(duration);
                        this.setCurrentTimeText(text);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    duration = this.audioService.getDuration();
                    if(duration != -1) {
                        text = TimeFormat.format(duration);
                        this.setTotalTimeText(text);
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which reposts itself every 1000 ms
                        // while the service keeps playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh. Only drags from the user move
                // playback, because setProgress calls made by the code arrive with fromUser false.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio258540.this.audioService != null) {
                            // Seeking is sent only when the service plays this playlist; otherwise
                            // the time label just follows the thumb.
                            if(Audio258540.this.isPlayingPlaylist()) {
                                Audio258540.this.audioService.seekTo(progress);
                            }

                            String text = TimeFormat.format(progress);
                            Audio258540.this.setCurrentTimeText(text);
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                // No service, or the service plays a different list, so the bar cannot be dragged.
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * True only when a connected service holds a playlist that isSamePlaylist treats as this
     * screen's. Most UI updates and every service broadcast are gated on this, so another screen's
     * playback never changes these controls.
     */
    private boolean isPlayingPlaylist() {
        boolean yes = false;
        if(this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(this.playlist.isSamePlaylist(servicePlaylist)) {
                yes = true;
            }
        }

        return yes;
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install time, so true is returned. From M on,
     * the system setting is queried with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Parks the request and asks the user to allow system-settings writes. On OK it opens the
     * system's manage-write-settings screen for this package with request code 50.
     * onActivityResult checks the permission again and continues with checkStoragePermission using
     * the parked values.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio258540.this.pendingRequestCode = -1;
                        Audio258540.this.pendingItemIndex = -1;
                        break;
                    case -1:
                        // ACTION_MANAGE_WRITE_SETTINGS cannot be requested through the runtime
                        // permission dialog; the user has to grant it on this system screen.
                        Intent modifySettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        modifySettings.setData(Uri.parse("package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan"));
                        Audio258540.this.startActivityForResult(modifySettings, 50);
                        break;
                    default:
                        Audio258540.this.pendingRequestCode = -1;
                        Audio258540.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio258540.this.pendingRequestCode = -1;
                Audio258540.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Reports a phone radio unless a TelephonyManager exists and reports PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices. A missing TelephonyManager counts as having a phone. This hides and
     * blocks the ringtone choice.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Places the current playlist in the manager's static slot, then starts the manager with the
     * SAVE action and the playlist file name. The slot must be set before startService because the
     * manager reads the playlist from it.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.action.SAVE", null, this, Audio258540_PlaylistManager.class);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio258540_playlist.json");
        Audio258540_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver fall back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadedIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.action.LOAD", null, this, Audio258540_PlaylistManager.class);
        loadedIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio258540_playlist.json");
        loadedIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadedIntent);
    }

    /**
     * Expands the refresh item's action view as a spinner. If the menu has not been built yet, the
     * flag is set instead so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * The flag is cleared even without a menu item, so a later menu build does not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playlist from resources in the manager. An empty expander with this screen's
     * id, saved modes and class name goes into the static slot first. Then the four track resource
     * arrays, the file name and SAVE_AFTER_EXPANDING go with the EXPAND intent. The application
     * context keeps the intent independent of this activity instance. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio258540_PlaylistManager.class);
        Playlist.PlaylistExpander plx = new Playlist.PlaylistExpander(this);
        plx.id = "Audio258540/playlist_738428_647135_258540";
        plx.source = Playlist.PlaylistSource.AUTOMATIC;
        plx.shuffleMode = this.getShuffleMode();
        plx.repeatMode = this.getRepeatMode();
        plx.className = this.getClass().getName();
        Audio258540_PlaylistManager.setCurrentPlaylist(plx.build());
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258540_track_files);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258540_track_titles);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258540_track_descriptions);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258540_track_types);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio258540_playlist.json");
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter and later calls swap its
     * playlist. It then scrolls to the saved first-visible row and, if a refresh is pending and
     * the service is connected, may start row 0.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio258540));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's own preferences file, separate from the named file
            // holding the shuffle and repeat modes. savePlaylistState writes listIndex here.
            SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
            if(sharedPref != null) {
                int listIndex = sharedPref.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.pendingRefresh && this.playlist != null && this.audioService != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean isSamePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSamePlaylist). A stopped service always restarts at row 0, a paused one only
                // when it holds another playlist, and a playing service is left alone.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    /**
     * Reads the saved shuffle mode, with SEQUENTIAL as the default name. The fallbacks to the
     * playlist, the service and SEQUENTIAL run only when the preferences object is null, because
     * valueOf never returns null. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if(pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same scheme as getShuffleMode for REPEAT_MODE with default OFF: the fallbacks apply only to
     * a null preferences object, and an unknown stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if(pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 because no row is fully visible. It also saves the playlist's player state name and
     * current index. refreshList reads listIndex back.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
            if(sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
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
     * statusText is updated before the view lookup, so the text survives in saved state even when
     * the title view is not present yet.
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
     * The total-time label is looked up on first use and reused afterwards.
     */
    private void setTotalTimeText(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Same lazy lookup for the current-time label that the blink timer toggles.
     */
    private void setCurrentTimeText(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Lower-cases the type name and adds a suffix: "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * OK and Cancel share the one click listener, which must switch on which, while cancelListener
     * covers back and outside taps.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is created and reused, so quick repeated taps on shuffle or repeat replace the
     * text instead of queueing toasts. Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.trackToast == null) {
                this.trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.trackToast != null) {
                this.trackToast.setText(msg);
                this.trackToast.show();
            }
        }

    }

    /**
     * Final step of a track-info fetch. It clears the task and the parked item at once, then on
     * the main thread dismisses the progress dialog (id 3), fills the trackInfo* fields and shows
     * the info dialog (id 2), which onPrepareDialog renders.
     */
    void showTrackInfo(final AudioItem item, final AudioTrack shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.mainHandler != null) {
            // Fetch listeners may call this off the UI thread; posting to mainHandler keeps dialog
            // and field changes on the main thread.
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio258540.this.removeDialog(3);
                    // AudioTrack.empty() is compared by identity and means no stream data. The
                    // shoutcast block is then left empty and onPrepareDialog hides that section.
                    if(shoutcastInfo != null && shoutcastInfo != AudioTrack.empty()) {
                        // With stream data, the stream's song title is added after a blank line:
                        // item "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        // The stats block lists status (any non-zero status counts as online),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String br = System.getProperty("line.separator");
                        if(shoutcastInfo.getSongTitle().length() > 0) {
                            Audio258540.this.trackInfoTitle = item.title + br + br + shoutcastInfo.getSongTitle();
                        } else {
                            Audio258540.this.trackInfoTitle = item.title;
                        }

                        Audio258540.this.trackInfoShoutcast = (shoutcastInfo.status != 0?Audio258540.this.getString(R.string.metadata_status_online):Audio258540.this.getString(R.string.metadata_status_offline)) + br + Audio258540.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}) + br + Audio258540.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}) + br + Audio258540.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}) + br + Audio258540.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
                    } else {
                        Audio258540.this.trackInfoTitle = item.title;
                        Audio258540.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for this dialog.
                    Audio258540.this.trackInfoArtist = "";
                    Audio258540.this.trackInfoAlbum = "";
                    Audio258540.this.trackInfoYear = "";
                    Audio258540.this.trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a recreated dialog restores
                    // a saved offset.
                    Audio258540.this.trackInfoScrollY = 0;
                    Audio258540.this.showingTrackInfo = true;
                    Audio258540.this.showDialog(2);
                    Audio258540.this.hasNewMetadata(item.uri);
                }
            });
        }

    }

    /**
     * -1 means no computed colour: primaryColor is then taken from the toolbar theme's text colour
     * when that theme exists. inactiveColor starts equal to primaryColor and is replaced by the
     * theme's inactive colour when available. Play, pause, previous, next and the time and title
     * text get primaryColor; shuffle and repeat get inactiveColor until their update methods tint
     * them again.
     */
    private void applyToolbarColors(int calculatedColorPrimary) {
        if(calculatedColorPrimary == -1) {
            int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                this.primaryColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.primaryColor = calculatedColorPrimary;
        }

        this.inactiveColor = this.primaryColor;
        int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }

    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state, then
     * either asks the manager to load or builds the playlist from resources right away. Service
     * binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setToolbarTitle(R.string.Audio258540_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Cached button references are reused if already set; otherwise they are looked up in the
        // freshly inflated controls.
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

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; it is used without a null check. The fixed size
        // lets RecyclerView skip re-measuring itself when item contents change.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // spelling LastBad7Html.
        if(savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            // A parked fetch or an open info dialog both count as pending track info, which
            // changes the load age below.
            trackInfoPending = this.pendingTrackItem != null || this.showingTrackInfo;

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingRefresh = false;
        // If the manager is already loading or expanding for this screen, no new request is sent;
        // its broadcast will deliver the playlist.
        if(!Audio258540_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio258540_track_types, R.array.Audio258540_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean doLoad = this.showingTrackInfo || trackInfoPending;
                // 86400000 ms is 24 hours. When track info was open or being fetched before
                // recreation, 0 is passed instead.
                long maxAge = 86400000L;
                if(doLoad) {
                    maxAge = 0L;
                }

                this.startPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the saved modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander plx = new Playlist.PlaylistExpander(this);
                plx.id = "Audio258540/playlist_738428_647135_258540";
                Playlist.PlaylistExpander pl = plx.fromResources(this, R.array.Audio258540_track_files, R.array.Audio258540_track_titles, R.array.Audio258540_track_descriptions, R.array.Audio258540_track_types);
                pl.source = Playlist.PlaylistSource.AUTOMATIC;
                pl.shuffleMode = this.getShuffleMode();
                pl.repeatMode = this.getRepeatMode();
                pl.className = this.getClass().getName();
                this.playlist = pl.build();
                this.refreshList();
            }
        } else {
            // Without saved state the expandable flag is recomputed; after recreation the restored
            // flag and needRefreshAction are kept.
            if(savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio258540_track_types, R.array.Audio258540_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running in the manager gets its spinner back.
            if(Audio258540_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Content ad loading is handed to AdHelper with the layout reserved for it.
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // The default display's rotation is recorded when it can be read.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // Initial tint with -1, meaning theme-derived colours. onToolbarSwatchReady may apply a
        // computed colour later.
        this.applyToolbarColors(-1);
    }

    /**
     * Supplies the audio_main layout. The stub, buttons and recycler that onCreate looks up after
     * super.onCreate come from it.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track-info dialog, whose inflated view is kept
     * in trackInfoView for onPrepareDialog. Id 3 is an indeterminate progress dialog shown while a
     * fetch runs. Other ids go to the base class. removeDialog(3) is used after each fetch so the
     * next fetch starts from a fresh progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so saved state stops
                        // reporting the dialog as open.
                        Audio258540.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio258540.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running fetch and clears
                        // the parked item so no info dialog follows. Nothing happens if no task is
                        // running.
                        if(Audio258540.this.trackInfoTask != null) {
                            Audio258540.this.trackInfoTask.cancel(true);
                            Audio258540.this.trackInfoTask = null;
                            Audio258540.this.pendingTrackItem = null;
                            Audio258540.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For id 2 it renders the saved trackInfo* fields into the dialog view; for id 3 it starts the
     * fetch for pendingTrackItem. This runs on every showDialog call, so each show re-renders or
     * starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Only rendered while the info dialog is meant to show and its view was inflated
                // by onCreateDialog.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            // A missing or empty title shows the track_has_no_title text instead
                            // of an empty line.
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section's heading, divider line and text are shown or hidden together,
                    // based on whether its string is non-empty. The same pattern repeats for
                    // album, year and stream data.
                    View sectionHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View sectionLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }

                        if(sectionText != null) {
                            sectionText.setText(this.trackInfoArtist);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }

                        if(sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = this.trackInfoView.findViewById(R.id.album_line);
                    sectionText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }

                        if(sectionText != null) {
                            sectionText.setText(this.trackInfoAlbum);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }

                        if(sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = this.trackInfoView.findViewById(R.id.year_line);
                    sectionText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }

                        if(sectionText != null) {
                            sectionText.setText(this.trackInfoYear);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }

                        if(sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }

                        if(sectionText != null) {
                            sectionText.setText(this.trackInfoShoutcast);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }

                        if(sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    // The description section follows the same rule. The saved scroll offset is
                    // applied in a posted runnable, because scrollTo before layout has no content
                    // height to scroll through.
                    View heading = this.trackInfoView.findViewById(R.id.description_heading);
                    sectionHeading = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, Audio258540.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Picks the fetch route for the parked row. Live streams download stream data only
                // when hasNewMetadata allows it, asset files are read through an
                // AssetFileDescriptor, and other files go to LocalMetadataTask. Each task is
                // stored in trackInfoTask so it can be cancelled.
                final AudioItem trackItem = this.pendingTrackItem;
                if(trackItem != null) {
                    if(trackItem.type.isLiveStream()) {
                        if(this.hasNewMetadata(trackItem.uri)) {
                            this.pendingTrackItem = trackItem;
                            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(AudioTrack result) {
                                    Audio258540.this.showTrackInfo(trackItem, result);
                                }
                            };
                            // The stream address is passed to Downloader, whose result reaches a
                            // TrackAudioLoadListener built with this activity and the item.
                            Downloader htmlTask = new Downloader(new TrackAudioLoadListener(this, trackItem));
                            this.trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{trackItem.uri});
                        } else {
                            // No fetch is needed for a URL equal to lastBadHtml, so the item is
                            // handed to ShowTrackInfoTask on the main thread.
                            this.mainHandler.post(new ShowTrackInfoTask(this, trackItem));
                        }
                    } else {
                        this.pendingTrackItem = trackItem;
                        TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(AudioTrack result) {
                                Audio258540.this.showTrackInfo(trackItem, result);
                            }
                        };
                        // Asset paths are joined with the playlist folder when it is non-empty:
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3", and an empty folder
                        // uses "a.mp3" as is.
                        if(trackItem.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(new TrackInfoLoadListener(this, trackItem));
                            this.trackInfoTask = assetTask;

                            try {
                                String fileName = trackItem.uri;
                                String audioFolder = this.playlist.folder;
                                String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor, for example when it is stored
                                // compressed.
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            } catch (IOException ioException) {
                                // On failure the fetch is abandoned, and the progress dialog is
                                // dismissed on the main thread with a long toast naming the title,
                                // or the uri when the title is empty.
                                ioException.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if(this.mainHandler != null) {
                                    this.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio258540.this.removeDialog(3);
                                            String title = trackItem.title;
                                            if(title == null || title.length() < 1) {
                                                title = trackItem.uri;
                                            }

                                            title = Audio258540.this.getString(R.string.could_not_get_track_info, title);
                                            Toast.makeText(Audio258540.this, title, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other local files have their metadata read by LocalMetadataTask from
                            // the uri.
                            LocalMetadataTask loader = new LocalMetadataTask(new TrackInfoLoadListener(this, trackItem));
                            this.trackInfoTask = loader;
                            loader.execute(new String[]{trackItem.uri});
                        }
                    }
                } else if(this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio258540.this.removeDialog(3);
                            Toast.makeText(Audio258540.this, R.string.could_not_get_track_info_no_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio258540_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navigation helper whether the parent is reachable under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A colorPrimary of -1 leaves the controls background unchanged. calculatedColorPrimary goes
     * to applyToolbarColors, where -1 again means theme-derived colours.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int calculatedColorPrimary) {
        if(colorPrimary != -1) {
            this.musicControlsColor = colorPrimary;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.musicControlsColor);
            }
        }

        this.applyToolbarColors(calculatedColorPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable playlists, returning to the screen refreshes the ad and the list. EXPANDED
     * status runs a fresh expansion, SAVED status loads the file with a 24-hour maximum age, and
     * any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio258540_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * List position and player state are saved on every pause, so refreshList can return to the
     * same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fetch and dialog state restored in onCreate. The dialog's scroll offset is read
     * from the live scroll view only while the info dialog shows; otherwise no offset is written
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible action or removed, and
     * refresh is kept only when needRefreshAction is set. The refresh item is captured so the
     * spinner can drive it, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if(this.shareButtonVisible) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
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
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument onCreateOptionsMenu with the same
        // inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu shuffleSub = shuffleMenu.getSubMenu();
            if(shuffleSub != null) {
                // Any mode other than SEQUENTIAL counts as shuffle on.
                boolean shuffleMode = this.getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem shuffleItem = shuffleSub.findItem(shuffleMode?R.id.shuffle_mode_on:R.id.shuffle_mode_off);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu repeatSub = repeatMenu.getSubMenu();
            if(repeatSub != null) {
                // repeat_mode_off is preset, so a mode outside the three cases still checks "off".
                int repeatMode = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case OFF:
                        repeatMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                }

                MenuItem repeatItem = repeatSub.findItem(repeatMode);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Unhandled items, and the shuffle items, which leave handled false,
     * also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll state is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; otherwise they fall
                // through to the base class.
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
            case R.id.share:
                // Share text priority: first the prepared service's now-playing text (skipping the
                // no_track placeholder) with the uri appended for remote items, then the current
                // playlist item, then the app name. For example a prepared remote stream with text
                // "News" gives the listening_to text for "News", a space and the stream uri.
                String nowPlayingText = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String serviceText = this.audioService.getNowPlayingText();
                    if(serviceText != null && serviceText.length() > 0 && !serviceText.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[]{serviceText});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is sent through the service's stop action when connected, and the item
                // counts as handled either way.
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Marks the configuration change so onPause can clear it afterwards.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On every start the player type is refreshed, the service is bound once, and the three
     * receivers are registered. The seek bar is refreshed at once, but it stays disabled until
     * onServiceConnected refreshes it with a live service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.downloadMode = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action with player type 0
            // is the binding intent, not a play request.
            Intent bindIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.serviceReceiver == null) {
            // Service state, text, position, track and error broadcasts, acted on only while the
            // service holds this playlist.
            IntentFilter serviceFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if(this.serviceReceiver != null) {
                this.registerReceiver(this.serviceReceiver, serviceFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            // Results from SetRingtoneService after setAsSound.
            IntentFilter ringtoneFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            // Results of the manager's load, save and expand requests.
            IntentFilter broadcastFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, broadcastFilter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Balances onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache scan is cancelled, the service unbound and all three receivers
     * unregistered, cached title and seek bar views are dropped, and the spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio258540_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            // A service that was also started with startService keeps playing after this unbind.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.serviceReceiver != null) {
            this.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata fetch and drops the parked item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Routes control buttons. Play, pause and stop go to the service as intents. Previous and next
     * go to the service when it holds this playlist and otherwise only move the local selection.
     * Shuffle toggles and repeat cycles, each with a toast tip.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            Intent serviceIntent;
            // Play hands this playlist to the service and asks it to start the playlist's current
            // index from the beginning, with player type 0. Without a playlist the index sent is
            // 0.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int type = 0;
                    int itemIndex = 0;
                    if(this.playlist != null) {
                        itemIndex = this.playlist.getCurrentIndex();
                    }

                    serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", itemIndex);
                    serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", type);
                    this.startService(serviceIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if(id == R.id.prev) {
                // When the service plays another list or none, only the local selection moves and
                // the list is redrawn; nothing starts playing.
                if(this.isPlayingPlaylist()) {
                    serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                String tip;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved preference
                // rather than the icon.
                if(id == R.id.indicator_shuffle) {
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        tip = this.getString(R.string.audio_shuffle_is_on);
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, tip);
                    } else {
                        tip = this.getString(R.string.audio_shuffle_is_off);
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, tip);
                    }
                } else if(id == R.id.indicator_repeat) {
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new state.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            tip = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, tip);
                            break;
                        case ONE_TRACK:
                            tip = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, tip);
                            break;
                        case ALL_TRACKS:
                            tip = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, tip);
                    }
                }
            }

        }
    }

    /**
     * Row taps play the tapped row. Negative indices, such as RecyclerView.NO_POSITION (-1) from a
     * row being removed, are ignored.
     */
    @Override
    public final void onTrackSelected(int rowIndex) {
        if(rowIndex >= 0) {
            this.playTrack(rowIndex);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds a row's context menu. The item id carries the row index and the group id carries the
     * action: 6 track info, 1 ringtone (only with a phone radio), 2 notification, 3 alarm and 4
     * share. onContextItemSelected decodes both. Invalid rows get no menu entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int rowIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(rowIndex)) {
            AudioItem item = this.playlist.getItem(rowIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Decodes the group id into an action on the row in the item id. Groups 1 to 3 first make sure
     * system settings can be written, then go through the storage-permission flow. Group 4 shares,
     * and group 6 starts the info fetch. Groups 11 to 19 act on the cache service and on playback.
     * Anything unprocessed goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            Intent serviceIntent;
            switch (item.getGroupId()) {
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            // The request code passed on equals the group id (1, 2 or 3), and
                            // checkStoragePermission later maps 3 to alarm type 4.
                            this.checkStoragePermission(1, trackIndex);
                        } else {
                            this.requestWriteSettings(1, trackIndex);
                        }
                    }

                    processed = true;
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettings(2, trackIndex);
                        }
                    }

                    processed = true;
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettings(3, trackIndex);
                        }
                    }

                    processed = true;
                    break;
                case 4:
                    if(this.shareEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if(trackItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(trackItem);
                                if(nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    processed = true;
                    break;
                // Parks the row and shows the progress dialog; onPrepareDialog for id 3 then
                // starts the fetch.
                case 6:
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if(trackItem != null) {
                            trackItem.type.isLiveStream();
                            this.pendingTrackItem = trackItem;
                            this.showDialog(3);
                        }
                    }

                    processed = true;
                    break;
                // Group 11 downloads a cacheable, non-live item with autoplay. It calls the bound
                // cache service directly, or otherwise sends a DOWNLOAD intent that starts the
                // cache service.
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    processed = true;
                    break;
                // Group 12 is the same download without autoplay.
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }

                    processed = true;
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    processed = true;
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    processed = true;
                    break;
                case 15:
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    processed = true;
                    break;
                // Pause is sent only when the chosen row is the current track of the playlist the
                // service holds.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }

                    processed = true;
                    break;
                // Stop follows the same current-track rule as pause.
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }

                    processed = true;
                    break;
                // Resets the row's progress. For the current track of the service's playlist, the
                // service seeks to 0 and the stored cache progress is reset when the cache service
                // is bound. For any other row only the cache progress is reset. The list is
                // redrawn only when something changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean listChanged;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(trackIndex), 0);
                            }

                            listChanged = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(trackIndex), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }

                        if(listChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    processed = true;
                    break;
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }

                    processed = true;
                    break;
            }
        }

        if(!processed) {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Checks everything needed before handing a track to SetRingtoneService: external storage is
     * mounted ("mounted" is Environment.MEDIA_MOUNTED), the row is valid, the item is not a live
     * stream, and for ringtones the device has a phone radio. Each failed check shows a toast
     * instead. SetRingtoneService reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(final int itemIndex, final int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if("mounted".equals(externalStorageState)) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        // The toast names the sound type through getSoundTypeName, so ringtoneType
                        // must be 1, 2 or 4 here.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type travel as extras, so the
                        // service can find asset files under the same folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finishes a prompt started by checkStoragePermission. Codes 1, 2 and 3 map to
     * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and alarm type 4, using the parked
     * row. An empty grantResults, as after an interrupted request, or a denial sets nothing. The
     * parked request is cleared in every case, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The result code
     * is not consulted; the permission is checked again directly. If writes are now allowed and a
     * request is still parked, the storage-permission step continues; otherwise the parked request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.checkStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Connection to AudioService. When connected, this screen and the service are reconciled so
     * both work on one playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The service instance is taken from the binder's serviceReference.
            Audio258540.this.audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            Audio258540.this.serviceBound = true;
            Audio258540.this.updateSeekBar();
            // A service already paused on connect starts the blink of the current-time label.
            if(Audio258540.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio258540.this.blinkTimer != null) {
                Audio258540.this.blinkTimer.start();
            }

            if(Audio258540.this.playlist != null && Audio258540.this.audioService != null) {
                Playlist servicePlaylist = Audio258540.this.audioService.getPlaylist();
                // If the service holds a non-empty list that isSamePlaylist matches, this screen
                // adopts the service's object so the list shows the service's current index and
                // state. If the service holds nothing or an empty list, it receives this screen's
                // list. A non-empty list that does not match is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio258540.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio258540.this.playlist = servicePlaylist;
                        Audio258540.this.audioService.resumePosition = 0;
                        Audio258540.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio258540.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio258540.this.audioService.setPlaylist(Audio258540.this.playlist);
                    Audio258540.this.audioService.resumePosition = 0;
                    Audio258540.this.audioService.setAutoPlay(false);
                }

                // A refresh waiting for the service is honoured now by starting row 0.
                if(Audio258540.this.pendingRefresh) {
                    Audio258540.this.playTrack(0);
                    Audio258540.this.pendingRefresh = false;
                }
            }

            // The icons are refreshed from the saved modes, which are the source of truth for both
            // lists.
            Audio258540.this.updateShuffleIcon(Audio258540.this.getShuffleMode());
            Audio258540.this.updateRepeatIcon(Audio258540.this.getRepeatMode());
        }

        // Called when the service's process goes away. Only the bound flag changes; audioService
        // keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio258540.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it asks the service to load this screen's cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            Audio258540.this.cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            Audio258540.this.cacheBound = true;
            Audio258540.this.cacheService.requestCache("Audio258540_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect drops the cache status snapshot.
            Audio258540.this.cacheBound = false;
            Audio258540.this.cacheStatusInfo = null;
        }
    };
    /**
     * Each tick flips the current-time label between VISIBLE and INVISIBLE. INVISIBLE
     * keeps its layout space, so the controls do not jump.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // A missing time label skips the tick without flipping the phase.
        @Override
        public final void run() {
            if(Audio258540.this.currentTimeView != null) {
                if(Audio258540.this.blinkVisible) {
                    Audio258540.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio258540.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio258540.this.blinkVisible = !Audio258540.this.blinkVisible;
            }

        }
    });
    /**
     * One-second progress tick, started from updateSeekBar. It reposts itself only while the
     * service is playing, so pausing or stopping ends the loop after the next tick. A -1 position
     * is passed to setProgress, which SeekBar clamps to its minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio258540.this.audioService != null && Audio258540.this.seekBar != null) {
                int pos = Audio258540.this.audioService.getCurrentPosition();
                String timeString;
                if(pos != -1) {
                    Audio258540.this.seekBar.setProgress(pos);
                    timeString = TimeFormat.format(pos);
                    Audio258540.this.setCurrentTimeText(timeString);
                } else {
                    Audio258540.this.seekBar.setProgress(pos);
                    Audio258540.this.setCurrentTimeText("0:00");
                }

                if(Audio258540.this.audioService.isPlaying()) {
                    Audio258540.this.seekBar.postDelayed(this, 1000L);
                }
            }

        }
    };

    /**
     * Background scan that brings cache entries in line with files on disk and with playback. It
     * returns whether any entry changed, and onPostExecute redraws the list on the main thread. It
     * reads the activity's fields from the worker thread, so the activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Audio258540 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean updateList;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean online = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentTrack is the empty item, so the
                    // current-track checks compare against it rather than against the service's
                    // track.
                    AudioItem currentTrack = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    updateList = false;

                    // The loop tests isCancelled on each row, so onStop's cancel ends a long scan
                    // early.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = AudioItem.areSame(item, currentTrack);
                            if(this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // a downloaded entry is only valid while the cached file can still be used
                                if(cacheItem.cached && !(cacheAvailable && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setCached(uri, false);
                                    updateList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // started without autoplay. Otherwise, an entry still marked
                                // PLAYING or STREAMING that is no longer the service's current
                                // track of this list is set to STOPPED. For example, after the
                                // service moves to track 4, track 3's PLAYING mark becomes
                                // STOPPED.
                                if(online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The current track's entry takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged otherwise.
                            if(isSamePlaylist && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the cached-file check runs.
                    int count = this.activity.playlist.size();
                    updateList = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).cached && !(cacheAvailable && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.cacheService.setCached(uri, false);
                                updateList = true;
                            }
                        }
                    }
                }
            } else {
                updateList = false;
            }

            return new Boolean(updateList);
        }

        @Override
        protected final void onPostExecute(Boolean updateList) {
            // A cancelled task or a missing recycler skips the redraw.
            if(!this.isCancelled() && updateList.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only when a cache service is bound, the uri is non-empty and the file at the service's
     * path for that uri exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && (new File(this.cacheService.getFilePath(uri))).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the playlist and reconcile it
     * with the service, NOT_LOADED falls back to expansion, SAVED is ignored, and ERROR with an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int index;
            if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restoreTrack = true;
                // restoreTrack is decided before this.playlist is replaced below. It stays true
                // only when the service is bound and either has no playlist yet or is still
                // holding the playlist this activity had before the load. If the service was
                // playing some other list, the reload must not hand it the new one.
                if(Audio258540.this.audioService == null || Audio258540.this.audioService.getPlaylist() != null && !Audio258540.this.audioService.getPlaylist().isSamePlaylist(Audio258540.this.playlist)) {
                    restoreTrack = false;
                }

                // The saved modes are read before the playlist is replaced and applied to the
                // loaded list, so the user's choices override the file's.
                Playlist.RepeatMode repeatMode = Audio258540.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio258540.this.getShuffleMode();
                // The manager publishes its result through its static slot, not through the
                // broadcast.
                Playlist loadedPlaylist = Audio258540_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio258540.this.playlist = loadedPlaylist;
                    Audio258540.this.playlist.repeatMode = repeatMode;
                    Audio258540.this.playlist.shuffleMode = shuffleMode;
                    // Leaving this block early skips handing the fresh list to the service; that
                    // path is taken when the service holds a different playlist.
                    labeledPlaylist:
                    {
                        Playlist freshPlaylist = Audio258540.this.playlist;
                        if(Audio258540.this.audioService != null && freshPlaylist != null) {
                            Playlist servicePlaylist = Audio258540.this.audioService.getPlaylist();
                            if(servicePlaylist != null) {
                                Playlist.checkState();
                                // When the service's list is not equal to the fresh one but is the
                                // same playlist, the current index is carried over. The service's
                                // index is used when its item matches the service's current item;
                                // otherwise the current item is searched in the fresh list by
                                // identity, then by uri. For example, if the current item moved
                                // from index 3 to 5, index 5 is set; if it is not found, the index
                                // stays unchanged.
                                if(!servicePlaylist.isEqualTo(Audio258540.this.playlist)) {
                                    if(!servicePlaylist.isSamePlaylist(freshPlaylist)) {
                                        break labeledPlaylist;
                                    }

                                    index = servicePlaylist.getCurrentIndex();
                                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), Audio258540.this.audioService.getCurrentItem())) {
                                        AudioItem currentItem = Audio258540.this.audioService.getCurrentItem();
                                        if(currentItem != null) {
                                            index = freshPlaylist.indexOf(currentItem);
                                            if(index == -1) {
                                                index = freshPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }

                                    if(freshPlaylist.isValidIndex(index)) {
                                        freshPlaylist.setCurrentIndex(index);
                                    }
                                }

                                // The fresh list takes the service's playback state, so the rows
                                // show the same state.
                                freshPlaylist.playerState = Audio258540.this.audioService.getState();
                            }

                            Audio258540.this.audioService.setPlaylist(freshPlaylist);
                            Audio258540.this.audioService.resumePosition = 0;
                        }
                    }
                    Audio258540.this.refreshList();
                    Audio258540.this.updateShuffleIcon(Audio258540.this.getShuffleMode());
                    Audio258540.this.updateRepeatIcon(Audio258540.this.getRepeatMode());
                    // A loaded playlist is written back to the file straight away.
                    Audio258540.this.savePlaylistToFile();
                    // Only when the service was free or held the old version of this playlist is
                    // the new list handed over once more.
                    if(restoreTrack) {
                        Audio258540.this.audioService.setPlaylist(Audio258540.this.playlist);
                        Audio258540.this.audioService.resumePosition = 0;
                    }

                    Audio258540.this.updateSeekBar();
                    // A paused service on this playlist brings back the blinking time label after
                    // the reload.
                    if(Audio258540.this.audioService != null && Audio258540.this.isPlayingPlaylist() && Audio258540.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio258540.this.blinkTimer != null) {
                        Audio258540.this.blinkTimer.start();
                    }
                }
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from resources.
                Audio258540.this.expandPlaylist();
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, without the save, because expandPlaylist already asked
                // the manager to save after expanding.
                boolean restoreTrack = true;
                // Same rule as restoreTrack in the LOADED branch, taken before this.playlist is
                // replaced.
                if(Audio258540.this.audioService == null || Audio258540.this.audioService.getPlaylist() != null && !Audio258540.this.audioService.getPlaylist().isSamePlaylist(Audio258540.this.playlist)) {
                    restoreTrack = false;
                }

                Playlist.RepeatMode repeatMode = Audio258540.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio258540.this.getShuffleMode();
                Playlist expandedPlaylist = Audio258540_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Audio258540.this.playlist = expandedPlaylist;
                    Audio258540.this.playlist.repeatMode = repeatMode;
                    Audio258540.this.playlist.shuffleMode = shuffleMode;
                    labeledExpanded: {
                        Playlist playlist = Audio258540.this.playlist;
                        if(Audio258540.this.audioService != null && playlist != null) {
                            Playlist servicePlaylist = Audio258540.this.audioService.getPlaylist();
                            if(servicePlaylist != null) {
                                Playlist.checkState();
                                if(!servicePlaylist.isEqualTo(Audio258540.this.playlist)) {
                                    if(!servicePlaylist.isSamePlaylist(playlist)) {
                                        break labeledExpanded;
                                    }

                                    index = servicePlaylist.getCurrentIndex();
                                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), Audio258540.this.audioService.getCurrentItem())) {
                                        AudioItem currentItem = Audio258540.this.audioService.getCurrentItem();
                                        if(currentItem != null) {
                                            index = playlist.indexOf(currentItem);
                                            if(index == -1) {
                                                index = playlist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }

                                    if(playlist.isValidIndex(index)) {
                                        playlist.setCurrentIndex(index);
                                    }
                                }

                                playlist.playerState = Audio258540.this.audioService.getState();
                            }

                            Audio258540.this.audioService.setPlaylist(playlist);
                            Audio258540.this.audioService.resumePosition = 0;
                        }
                    }
                    Audio258540.this.refreshList();
                    Audio258540.this.updateShuffleIcon(Audio258540.this.getShuffleMode());
                    Audio258540.this.updateRepeatIcon(Audio258540.this.getRepeatMode());
                    if(restoreTrack) {
                        Audio258540.this.audioService.setPlaylist(Audio258540.this.playlist);
                        Audio258540.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even if the manager published no playlist.
                Audio258540.this.stopRefreshAnimation();
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258540.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name comes as a string extra. A name that is not a PlaylistStatus
                // constant makes valueOf throw, and only ERROR_EXPANDING has an effect.
                String statusName = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING:
                        Audio258540.this.stopRefreshAnimation();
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
            if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Mirrors service broadcasts into the controls, only while the service holds this screen's
     * playlist. STATE_CHANGED switches buttons, blinking and position, then redraws the rows. The
     * other actions update position, title text or show an error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio258540.this.isPlayingPlaylist()) {
                String text;
                if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE");
                    intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw, so the service must always send a
                    // state name.
                    switch(AudioService.PlaybackState.valueOf(text)) {
                    // Preparing shows the service's now-playing text, shows pause, stops blinking
                    // and resets the position to 0:00.
                    case Preparing:
                        if(Audio258540.this.audioService != null) {
                            Audio258540.this.setTrackTitle(Audio258540.this.audioService.getNowPlayingText());
                        }

                        Audio258540.this.updatePlayButtons(true);
                        if(Audio258540.this.blinkTimer != null && Audio258540.this.currentTimeView != null) {
                            Audio258540.this.blinkTimer.stop();
                            Audio258540.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Audio258540.this.seekBar != null) {
                            Audio258540.this.seekBar.setProgress(0);
                        }

                        Audio258540.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position, shows play and stops blinking. It blanks the
                    // title unless the title is the no_track placeholder.
                    case Stopped:
                        if(Audio258540.this.seekBar == null) {
                            Audio258540.this.seekBar = (SeekBar)Audio258540.this.findViewById(R.id.seekbar);
                        }

                        if(Audio258540.this.seekBar != null) {
                            Audio258540.this.seekBar.setProgress(0);
                        }

                        Audio258540.this.setCurrentTimeText("0:00");
                        Audio258540.this.updatePlayButtons(false);
                        if(Audio258540.this.blinkTimer != null && Audio258540.this.currentTimeView != null) {
                            Audio258540.this.blinkTimer.stop();
                            Audio258540.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Audio258540.this.statusText != null && !Audio258540.this.statusText.equals(Audio258540.this.getString(R.string.no_track))) {
                            Audio258540.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the seek bar, which restarts the one-second tick, and
                    // stops blinking.
                    case Playing:
                        Audio258540.this.updateSeekBar();
                        Audio258540.this.updatePlayButtons(true);
                        if(Audio258540.this.blinkTimer != null && Audio258540.this.currentTimeView != null) {
                            Audio258540.this.blinkTimer.stop();
                            Audio258540.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and blinks the time label.
                    case Paused:
                        Audio258540.this.updatePlayButtons(false);
                        if(Audio258540.this.blinkTimer != null) {
                            Audio258540.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so each row's playback indicator
                    // follows.
                    RecyclerView.Adapter adapter = Audio258540.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int position;
                    // The position update is applied only when the seek bar is cached; otherwise
                    // updateSeekBar fills it on the next refresh.
                    if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Audio258540.this.seekBar != null) {
                            position = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION", 0);
                            Audio258540.this.seekBar.setProgress(position);
                            text = TimeFormat.format(position);
                            Audio258540.this.setCurrentTimeText(text);
                        }
                    } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT");
                        if(text != null && text.length() != 0) {
                            if(Audio258540.this.audioService != null && Audio258540.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio258540.this.statusText != null && !Audio258540.this.statusText.equals(Audio258540.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        } else {
                            text = Audio258540.this.getString(R.string.no_track);
                        }

                        Audio258540.this.setTrackTitle(text);
                    } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR".equals(action)) {
                        // A non-null error message replaces the track title.
                        text = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");
                        if(text != null) {
                            Audio258540.this.setTrackTitle(text);
                        }
                    }

                }
            }
        }
    }
}
