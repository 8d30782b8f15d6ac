/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView through PlaylistAdapter,
 * drives playback through a bound AudioService, and keeps a control bar (seek bar, time labels,
 * play/pause, previous/next, shuffle and repeat indicators) in step with the service.
 * Audio257528_PlaylistManager loads, expands and saves the playlist when started with intents, and
 * reports back through broadcasts that PlaylistManagerReceiver turns into list and service
 * updates. AudioServiceReceiver reflects playback broadcasts only while the service holds the same
 * playlist as this screen. onStart binds the player and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so those references live only between the two calls. Shuffle and
 * repeat choices are kept in a shared preferences file and are reapplied to every playlist the
 * screen receives.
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
 * Receives clicks from the control-bar buttons, and receives row taps and long-press menu requests
 * from PlaylistAdapter, which gets this activity as both listeners when refreshList creates it.
 */
public class Audio257528 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean sAutoStart = true;
    
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent is reachable under the "material" key.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {}
    }
    
    /**
     * Updates the control bar from AudioService broadcasts. Every action is ignored unless
     * isPlayingCurrentPlaylist is true, so state from a service that is playing some other
     * playlist never reaches this screen's title, buttons or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (Audio257528.this.isPlayingCurrentPlaylist()) {
                if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE");
                    intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing one.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is being prepared: the title is taken from the service, the
                        // pause button is shown, blinking stops and the seek bar and time go back
                        // to zero ahead of the first position broadcast.
                        case Preparing:
                            if (Audio257528.this.audioService != null) {
                                Audio257528.this.setTrackTitle(Audio257528.this.audioService.getNowPlayingText());
                            }
                            Audio257528.this.updatePlayPauseButtons(true);
                            Audio257528.this.stopBlinking();
                            if (Audio257528.this.seekBar != null) {
                                Audio257528.this.seekBar.setProgress(0);
                            }
                            Audio257528.this.setCurrentTimeText("0:00");
                            break;
                        // If statusText is still the no_track message, it stays so that the
                        // message remains visible; any other title is cleared, because a stopped
                        // player has no current track to name.
                        case Stopped:
                            Audio257528.this.resetSeekBar();
                            Audio257528.this.updatePlayPauseButtons(false);
                            Audio257528.this.stopBlinking();
                            if (Audio257528.this.statusText != null && !Audio257528.this.statusText.equals(Audio257528.this.getString(R.string.no_track))) {
                                Audio257528.this.setTrackTitle("");
                            }
                            break;
                        // updateSeekBar reads the duration and position again and, while the
                        // service is playing, posts progressUpdater, which then moves the bar once
                        // per second.
                        case Playing:
                            Audio257528.this.updateSeekBar();
                            Audio257528.this.updatePlayPauseButtons(true);
                            Audio257528.this.stopBlinking();
                            break;
                        // Paused playback is shown by leaving the play button visible and flashing
                        // the current-time label through blinkTimer.
                        case Paused:
                            Audio257528.this.updatePlayPauseButtons(false);
                            Audio257528.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Redraws every row after any state change, because rows can show per-track
                    // playing or paused state that depends on the service.
                    RecyclerView.Adapter adapter = Audio257528.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio257528.this.seekBar != null) {
                        int position = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION", 0);
                        Audio257528.this.seekBar.setProgress(position);
                        Audio257528.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio257528.this.audioService != null && Audio257528.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio257528.this.statusText != null
                                && !Audio257528.this.statusText.equals(Audio257528.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio257528.this.getString(R.string.no_track);
                    }
                    Audio257528.this.setTrackTitle(nowPlaying);
                } else if (!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio257528.this.setTrackTitle(message);
                    }
                }
            }
        }
    }
    
    /**
     * Applies playlist results from Audio257528_PlaylistManager. LOADED and EXPANDED both take the
     * manager's static current playlist, reapply the stored repeat and shuffle modes, and pass the
     * playlist to the service; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only if a service is bound and it either has no
                // playlist or already holds this one. This keeps a load from replacing a different
                // playlist the service is playing, and it also keeps the later setPlaylist call
                // from running against a null service.
                if (Audio257528.this.audioService == null
                        || Audio257528.this.audioService.getPlaylist() != null && !Audio257528.this.audioService.getPlaylist().isSamePlaylist(Audio257528.this.playlist)) {
                    updateService = false;
                }
                // The modes come from preferences first, so the user's last choice overrides
                // whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeat = Audio257528.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio257528.this.getShuffleMode();
                Playlist loaded = Audio257528_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio257528.this.playlist = loaded;
                    Audio257528.this.playlist.repeatMode = repeat;
                    Audio257528.this.playlist.shuffleMode = shuffle;
                    // syncServicePlaylist hands the playlist over while keeping the service on the
                    // track it is playing; refreshList then swaps it into the adapter and restores
                    // the saved scroll position.
                    Audio257528.this.syncServicePlaylist(Audio257528.this.playlist);
                    Audio257528.this.refreshList();
                    Audio257528.this.updateModeIndicators();
                    // After a successful load the playlist, now with the reapplied modes, is
                    // written back to the same JSON file through the SAVE action.
                    Audio257528.this.savePlaylist();
                    if (updateService) {
                        Audio257528.this.audioService.setPlaylist(Audio257528.this.playlist);
                        Audio257528.this.audioService.resumePosition = 0;
                    }
                    Audio257528.this.updateSeekBar();
                    // The paused state can be missed by the receiver while the playlist was
                    // loading, so blinking is restarted here when the service is paused on this
                    // playlist.
                    if (Audio257528.this.audioService != null && Audio257528.this.isPlayingCurrentPlaylist()
                            && Audio257528.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio257528.this.startBlinking();
                    }
                }
            } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt from the resource arrays;
                // that answer comes back as PLAYLIST_EXPANDED.
                Audio257528.this.expandPlaylist();
            } else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio257528.this.audioService == null
                        || Audio257528.this.audioService.getPlaylist() != null && !Audio257528.this.audioService.getPlaylist().isSamePlaylist(Audio257528.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = Audio257528.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio257528.this.getShuffleMode();
                Playlist playlist = Audio257528_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio257528.this.playlist = playlist;
                    Audio257528.this.playlist.repeatMode = repeat;
                    Audio257528.this.playlist.shuffleMode = shuffle;
                    Audio257528.this.syncServicePlaylist(Audio257528.this.playlist);
                    Audio257528.this.refreshList();
                    Audio257528.this.updateModeIndicators();
                    if (updateService) {
                        Audio257528.this.audioService.setPlaylist(Audio257528.this.playlist);
                        Audio257528.this.audioService.resumePosition = 0;
                    }
                }
                Audio257528.this.hideRefreshProgress();
            } else if (!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
                // an unknown name; a missing extra is skipped by the null check.
                String code = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");
                if (code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio257528.this.hideRefreshProgress();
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
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
    
    /**
     * Brings the cache service's records into line with the files on disk and the player's state,
     * working off the main thread. The activity field must be set before execute, because
     * doInBackground dereferences it without a null check; the result is a Boolean telling
     * onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio257528 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean bChanged;
            // With no playlist or no bound cache service there is nothing to reconcile, and false
            // is returned so the list is not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean bDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is on another playlist, the comparison item becomes
                    // AudioItem.empty() instead of the service's current item, and isSelected is
                    // combined with samePlaylist wherever it decides a status.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    bChanged = false;
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // loop at the next track rather than after the whole list.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean isSelected = AudioItem.areSame(audioItem, selectedItem);
                            if (activity.cacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                // A record marked cached is reset when caching is switched off or
                                // the file at the cache path no longer exists, so the list never
                                // claims a local copy that cannot be played.
                                if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileAvailable(uriString))) {
                                    activity.cacheService.setCached(uriString, false);
                                    bChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks are started here, skipping
                                // items that are not cacheable and live streams, which have no
                                // fixed file to store.
                                if (bDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSelected)) {
                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    bChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; in any other service state its status
                            // is left as it is.
                            if (samePlaylist && isSelected) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                        bChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                        bChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    bChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached flags can be checked, so statuses are
                    // left alone and only missing or disabled files are unmarked.
                    int itemCount = activity.playlist.size();
                    bChanged = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (activity.cacheService.contains(uriString) && activity.cacheService.getItem(uriString).cached
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uriString))) {
                                activity.cacheService.setCached(uriString, false);
                                bChanged = true;
                            }
                        }
                    }
                }
            } else {
                bChanged = false;
            }
            return new Boolean(bChanged);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * The list is redrawn only when the task was not cancelled and reported a change, so an
         * idle pass causes no redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Builds the share text for one item inside the listening_to string. A title gets its
     * non-empty artist, album and year in parentheses, joined by ", ": title "Song", no artist,
     * album "Best", year "2001" gives "Song (Best, 2001)". Remote items then get a space and their
     * uri. Without a title the uri is used, and with neither, or a null item, the argument is "".
     */
    private String formatNowPlaying(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String str = title + " (";
                    if (hasArtist) {
                        str = str + artist;
                        if (hasAlbum) {
                            str = str + ", " + album;
                        }
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasAlbum) {
                        str = str + album;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear) {
                        str = str + year;
                    }
                    title = str + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            } else {
                title = "";
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }
    
    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName accepts.
     * The position argument and pendingRingtonePosition hold the playlist position, which setRingtone
     * takes as its first argument. Both pending fields go back to -1 on every path that finishes
     * the request.
     */
    private void requestSoundPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtonePosition = position;
        // Without the grant, either explain first or ask directly; the answer then arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio257528.this.pendingRequestCode = -1;
                                Audio257528.this.pendingRingtonePosition = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio257528.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio257528.this.pendingRequestCode);
                                return;
                            default:
                                Audio257528.this.pendingRequestCode = -1;
                                Audio257528.this.pendingRingtonePosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio257528.this.pendingRequestCode = -1;
                        Audio257528.this.pendingRingtonePosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtonePosition = -1;
    }
    
    /**
     * Sends the user to the system screen that lets this package change system settings after they
     * confirm. The pending code and position are kept so that onActivityResult, on request code
     * 50, can continue with requestSoundPermission; a negative answer, any other button or a
     * cancel clears both.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtonePosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // which is the pressed button: DialogInterface.BUTTON_NEGATIVE is -2 and
                // BUTTON_POSITIVE is -1.
                switch (which) {
                    case -2:
                        Audio257528.this.pendingRequestCode = -1;
                        Audio257528.this.pendingRingtonePosition = -1;
                        break;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan"));
                        Audio257528.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio257528.this.pendingRequestCode = -1;
                        Audio257528.this.pendingRingtonePosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio257528.this.pendingRequestCode = -1;
                Audio257528.this.pendingRingtonePosition = -1;
            }
        });
    }
    
    /**
     * Asks the playlist manager to load the saved JSON file for this screen; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms (24 hours) or 0 as the
     * MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long max_age_millisecs) {
        Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.action.LOAD", null, this, Audio257528_PlaylistManager.class);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio257528_playlist.json");
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }
    
    // True when the page differs from the last one fetched
    private boolean isNewPage(String url) {
        return url != null && !url.equals(this.lastPageHtml);
    }
    
    /**
     * Returns false when no cache service is bound or the uri is null or empty; otherwise it
     * checks that the file at the cache service's path for that uri exists. This touches the disk
     * and is called from CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Completion callback for live-stream track info. The loader and pending item are cleared at
     * once so that a state save from now on does not restart the request; the dialog work is
     * posted to handler, which was created on the main thread when the activity was constructed,
     * so loaders may call this from another thread. Dialog 3 (progress) is removed before dialog 2
     * (track info) is shown.
     */
    void showTrackInfo(final AudioItem pendingItem, final AudioTrack track) {
        this.infoLoader = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio257528.this.removeDialog(3);
                    Audio257528.this.setShoutcastTrackInfo(pendingItem, track);
                    Audio257528.this.trackInfoScrollY = 0;
                    Audio257528.this.showingTrackInfo = true;
                    Audio257528.this.showDialog(2);
                    Audio257528.this.isNewPage(pendingItem.uri);
                }
            });
        }
    }
    
    /**
     * Fills the track-info fields for a live stream. With a real AudioTrack the title becomes the
     * item title, a blank line and the song title (for example "Radio", "", "Tune" on three
     * lines), and the stream block lists the online or offline status, the listener counts and the
     * bitrate, one per line. Artist, album and year are blanked so onPrepareDialog hides those
     * sections.
     */
    private void setShoutcastTrackInfo(AudioItem item, AudioTrack track) {
        if (track != null && track != AudioTrack.empty()) {
            String delimiter = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                this.trackTitle = item.title + delimiter + delimiter + track.getSongTitle();
            } else {
                this.trackTitle = item.title;
            }
            this.trackShoutcast = new StringBuilder()
                    .append(track.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(delimiter)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners)))
                    .append(delimiter)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(track.peakListeners)))
                    .append(delimiter)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(track.maxListeners)))
                    .append(delimiter)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(track.bitrate)))
                    .toString();
        } else {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }
    
    /**
     * OK and Cancel share one listener, so the listener tells them apart by the which argument;
     * dismissing with back or a tap outside goes to cancelListener instead, which is why both
     * callers clear the pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * Exactly one of play and pause is visible. Playing counts only if the service is also on this
     * screen's playlist, so a service playing another list leaves the play button showing. The
     * buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * One Toast is reused and its text replaced, so repeated taps on shuffle or repeat update the
     * message on screen instead of queueing several toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * newTextColor of -1 means no swatch color was supplied, so the text color comes from the
     * toolbar theme, and without a theme the current textColor is kept. iconColor is the theme's
     * inactive variant of that color: the shuffle and repeat indicators start in it and
     * updateShuffleIndicator and updateRepeatIndicator switch them to textColor when a mode is on.
     */
    private void applyToolbarColors(int newTextColor) {
        if (newTextColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = newTextColor;
        }
        this.iconColor = this.textColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarTheme), this.textColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.textColor);
        }
        TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.textColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.textColor);
        }
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for type 1 (ringtone), that the device has a phone; each
     * failure shows its own toast. When all pass, SetRingtoneService receives the item, the
     * playlist's folder and the type. getSoundTypeName throws for any type other than 1, 2 or 4.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Starts playback of one row. The playlist's current index is moved first so that the copy
     * handed to the service points at the chosen track, and TRACK_INDEX tells the service which
     * one to play. trackTitleView is dropped so that the next updateSeekBar finds the view again
     * and fills the title from the service. When the player is not bound, the same intent is used
     * to bind it.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The item is read from the adapter rather than the playlist; when the adapter is
            // missing or returns null nothing is sent, although the current index has already
            // moved.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleView = null;
            if (!this.playerBound) {
                this.bindRequested = true;
                // bindRequested stops onStart from binding a second time before the connection
                // callback arrives.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Builds "audio_event" from the activity type name.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Accepts only the sound types setRingtone uses: 1 ringtone, 2 notification sound, 4 alarm
     * sound.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    /**
     * statusText keeps the last title even when the view is not found yet, because the receivers
     * compare against it and onSaveInstanceState stores it for the next onCreate.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    
    /**
     * Rebuilds the playlist from the track resource arrays. Before the EXPAND intent is sent, an
     * expander with this screen's id, the stored modes and class name is built and set as the
     * manager's current playlist; the arrays go by resource id and SAVE_AFTER_EXPANDING asks the
     * manager to write the JSON file afterwards. The refresh progress stays up until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio257528_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same id as the resource-built playlist in onCreate.
        expander.id = "Audio257528/playlist_738428_647135_257528";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio257528_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio257528_track_files);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio257528_track_titles);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio257528_track_descriptions);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio257528_track_types);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio257528_playlist.json");
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    
    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, so later
     * refreshes keep the adapter. The scroll position stored by saveListPosition under "listIndex"
     * (default 0) is restored. pendingPlayback, when set, starts track 0 if the service is stopped
     * or paused on another playlist, and is cleared either way.
     */
    private void refreshList() {
        SharedPreferences preferences;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio257528));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.pendingPlayback && this.playlist != null && this.audioService != null) {
                boolean currentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                this.pendingPlayback = false;
            }
        }
    }
    
    /**
     * Reads the mode from the shared "AudioActivity" preferences file, defaulting to SEQUENTIAL.
     * The stored text must be a ShuffleMode name, because valueOf throws otherwise. The fallbacks
     * to the playlist, the service and SEQUENTIAL run only when mode is still null, which can only
     * happen when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Saves the first completely visible row for refreshList to restore, and uses 0 when
     * findFirstCompletelyVisibleItemPosition returns -1 (no row fully visible). The playlist's
     * player state and current index are stored in the same commit, which writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service is bound and holds the playlist this screen shows, as decided by
     * isSamePlaylist; most of the playback UI is gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so true is returned
     * without asking Settings.System.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * Counts the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as a phone.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }
    
    /**
     * The refresh item exists only after onCreateOptionsMenu; until then the request is remembered
     * in startProgressWhenReady and onCreateOptionsMenu expands the item when it runs.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }
    
    /**
     * Collapses the refresh action view when it exists and always clears the deferred request, so
     * a menu created later does not start the progress again.
     */
    void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * blinkTimer may have left the label INVISIBLE, so it is made visible again when blinking
     * stops; when the label has not been looked up yet, the timer is not stopped either.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }
    
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    // Hands the new playlist to the service, keeping the track it is currently on selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int selection = servicePlaylist.getCurrentIndex();
                    if (selection == -1 || !AudioItem.areSame(servicePlaylist.getItem(selection), this.audioService.getCurrentItem())) {
                        AudioItem selectedItem = this.audioService.getCurrentItem();
                        if (selectedItem != null) {
                            selection = newPlaylist.indexOf(selectedItem);
                            if (selection == -1) {
                                selection = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            selection = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selection)) {
                        newPlaylist.setCurrentIndex(selection);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }
    
    /**
     * The seek bar is looked up again on every call, because onStop drops it. With the service
     * prepared, the maximum is the duration and the progress and labels show the position, -1
     * counting as 0:00. progressUpdater is posted for one second later while playing. The change
     * listener seeks only for user drags, and only when the service is on this playlist.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int playPos = this.audioService.getCurrentPosition();
                    if (playPos != -1) {
                        this.seekBar.setProgress(playPos);
                        setCurrentTimeText(TimeFormat.format(playPos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio257528.this.audioService != null) {
                            if (Audio257528.this.isPlayingCurrentPlaylist()) {
                                Audio257528.this.audioService.seekTo(progress);
                            }
                            Audio257528.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static current playlist, so that must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.action.SAVE", null, this, Audio257528_PlaylistManager.class);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio257528_playlist.json");
        Audio257528_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    
    /**
     * SEQUENTIAL (and any other non-shuffle value) shows the shuffle icon in the inactive
     * iconColor; SHUFFLE keeps the current drawable and tints it with textColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }
    
    /**
     * Local and service playlists are updated separately because they can be different objects.
     * The local list is reshuffled when SHUFFLE is chosen; the service list is shuffled separately
     * only when the local list is null or hasSameOrder reports a different order. The mode is then
     * shown, stored under PLAYLIST_MODE for getShuffleMode, and announced when a message is given
     * (menu items pass null and show no toast).
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * OFF and unknown values show the plain repeat icon in iconColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted with textColor to mark the mode
     * as on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service gets the mode through its own setter, while the local playlist's field is set
     * directly. The mode is stored under REPEAT_MODE, so getRepeatMode returns it even after the
     * screen is recreated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private int toolbarColor;
    /**
     * Last title passed to setTrackTitle; the receivers compare it with the no_track message.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingItem;
    TrackInfoTask infoLoader;
    /**
     * Read and written through saved state under the key "LastBad7Html" and compared by isNewPage.
     */
    volatile String lastPageHtml;
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 and then clears it.
     */
    private boolean pendingPlayback;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a refresh-progress request made before the options menu existed; it is also saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameResId = -1;
    /**
     * -1 means no ringtone request is waiting; set together with pendingRingtonePosition and
     * cleared together on every path that ends a request.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtonePosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * playerBound is set by the connection callback; bindRequested covers the time between
     * bindService and that callback. onStop resets both after unbinding.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * On connect, the service's playlist is adopted when it is the same playlist and not empty, so
     * the list reflects the service's current index and order; if the service has no tracks, it is
     * given this screen's playlist instead. resumePosition 0 and autoplay off go with each
     * hand-over, and the indicators are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio257528.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio257528.this.playerBound = true;
            Audio257528.this.updateSeekBar();
            if (Audio257528.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio257528.this.startBlinking();
            }
            if (Audio257528.this.playlist != null && Audio257528.this.audioService != null) {
                Playlist servicePlaylist = Audio257528.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio257528.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio257528.this.playlist = servicePlaylist;
                        Audio257528.this.audioService.resumePosition = 0;
                        Audio257528.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio257528.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio257528.this.audioService.setPlaylist(Audio257528.this.playlist);
                    Audio257528.this.audioService.resumePosition = 0;
                    Audio257528.this.audioService.setAutoPlay(false);
                }
                if (Audio257528.this.pendingPlayback) {
                    Audio257528.this.playTrack(0);
                    Audio257528.this.pendingPlayback = false;
                }
            }
            Audio257528.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio257528.this.playerBound = false;
        }
    };

    /**
     * Keeps a reference to the cache service and asks it for this screen's cache file
     * "Audio257528_cache.dat"; a disconnect drops the bound flag and the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio257528.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio257528.this.cacheBound = true;
            Audio257528.this.cacheService.requestCache("Audio257528_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio257528.this.cacheBound = false;
            Audio257528.this.cacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, using blinkVisible as
     * the state for the next tick; stopBlinking sets it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio257528.this.currentTimeView != null) {
                if (Audio257528.this.blinkVisible) {
                    Audio257528.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio257528.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio257528.this.blinkVisible = !Audio257528.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service is playing;
     * the loop ends by itself on the first tick after playback stops or pauses, and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio257528.this.audioService != null && Audio257528.this.seekBar != null) {
                int position = Audio257528.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio257528.this.seekBar.setProgress(position);
                    Audio257528.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio257528.this.seekBar.setProgress(position);
                    Audio257528.this.setCurrentTimeText("0:00");
                }
                if (Audio257528.this.audioService.isPlaying()) {
                    Audio257528.this.seekBar.postDelayed(Audio257528.this.progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Positions below 0 are ignored, so a tap that the adapter reports as -1 plays nothing.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            Audio257528.getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * The menu group id selects the action and the item id carries the row position, which
     * onContextItemSelected reads back with getItemId. The track-info entry is added only for a
     * non-null item, and the ringtone entry only on devices with a phone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio257528_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Returning from the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one requestWriteSettingsPermission starts the settings screen
        // with. If the grant is now present and both pending values are set, the storage step
        // follows; without the grant the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtonePosition != -1) {
                    requestSoundPermission(this.pendingRequestCode, this.pendingRingtonePosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play hands the service this playlist and asks it to play the playlist's current index (0
     * without a playlist). Previous and next are sent to the service only when it is on this
     * playlist; otherwise they just move the local selection and redraw the rows. The shuffle
     * button toggles between SEQUENTIAL and SHUFFLE, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    play.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    play.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Handles the long-press menu of a row, whose item id is the row position. Groups 1 to 3 set
     * the track as ringtone, notification or alarm: first the write-settings grant, then storage
     * permission, then setRingtone. For example, Alarm on row 4 arrives as group 3, id 4, calls
     * requestSoundPermission(3, 4) and, once granted, setRingtone(4, 4). Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        boolean handled;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Shares the row's formatNowPlaying text as plain text; a missing playlist or item
                // shows a toast and starts nothing.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intentShare;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String text = formatNowPlaying(item);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                                intentShare = new Intent(Intent.ACTION_SEND);
                                intentShare.setType("text/plain");
                                intentShare.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intentShare = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intentShare = null;
                        }
                        if (intentShare != null) {
                            startActivity(intentShare);
                        }
                    }
                    break;
                // Only records the item and shows progress dialog 3; onPrepareDialog then starts
                // the loader that fills the track-info dialog.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track into the cache with the bound service or, without one,
                // through a DOWNLOAD intent with AUTOPLAY true; items that are not cacheable and
                // live streams are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Audio257528.getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the previous group but without autoplay, and without recording the
                // analytics event.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    Audio257528.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    Audio257528.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the row is the service's current track of this playlist; other
                // rows do nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Restarts a track from the beginning. For the service's current track it seeks to
                // 0 and clears the stored cache progress; for other rows only the stored progress
                // is cleared, which needs the cache service. The rows are redrawn only when
                // something was reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                            }
                            progressReset = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy with the bound cache service, or through a DELETE intent
                // to AudioCacheService when none is bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Sets up the controls and list, then restores saved dialog and refresh state. If the manager
     * is not loading yet, an expandable playlist is loaded from its saved file, while a fixed one
     * is built from the resource arrays and shown at once. If a load is already running, the
     * screen waits for its broadcast and only shows progress for an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio257528_activity_title);
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps the ids of the inflated layout, so the
            // controls can be found by their own ids.
            playerStub.setInflatedId(-1);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip measuring itself again when only the adapter
        // contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean autoplay;
        if (savedInstanceState != null) {
            // autoplay ends up true when a track-info request was pending or the track-info dialog
            // was showing, and false on a fresh start.
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastPageHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            autoplay = this.pendingItem != null ? true : showing;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            autoplay = false;
        }
        this.pendingPlayback = false;
        // The playlist manager may still be loading for this screen from before a recreation;
        // starting another load then would send a second set of broadcasts.
        if (!Audio257528_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio257528_track_types, R.array.Audio257528_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // With no dialog state restored, a max age of 86400000 ms (24 hours) is sent;
                // otherwise 0 is sent.
                loadPlaylist(!this.showingTrackInfo && !autoplay ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio257528/playlist_738428_647135_257528";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio257528_track_files, R.array.Audio257528_track_titles, R.array.Audio257528_track_descriptions, R.array.Audio257528_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                this.playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Restored state already holds these flags; only a fresh start has to work them
                // out again.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio257528_track_types, R.array.Audio257528_track_files);
            }
            if (Audio257528_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }
    
    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog and for the
     * scroll position in onSaveInstanceState, and closing it clears showingTrackInfo. Dialog 3 is
     * the progress shown while info loads; canceling it cancels the loader and removes the dialog,
     * so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio257528.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio257528.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio257528.this.infoLoader != null) {
                            Audio257528.this.infoLoader.cancel(true);
                            Audio257528.this.infoLoader = null;
                            Audio257528.this.pendingItem = null;
                            Audio257528.this.removeDialog(3);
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
     * The share item is forced into the toolbar when sharing is on and removed otherwise.
     * refreshItem is kept only when the screen needs the refresh action, and a progress request
     * made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Cancels any track-info loader so that it does not post dialogs to a finished activity, and
     * drops the service reference; unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the list position before expanding, so refreshList can scroll back to it.
     * Share uses the prepared service's now-playing text and, for remote items, the uri; without a
     * prepared service it uses the playlist's current item; with neither, the app name. The
     * shuffle items return false even though they apply the mode, so the superclass also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Audio257528.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share:
                String title = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = formatNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = title.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : title;
                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intentShare);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Saves the scroll position, player state and current index each time the screen leaves the
     * foreground, because refreshList reads them on the next load.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        this.retainedForConfig = false;
    }
    
    /**
     * For dialog 2, each of the artist, album, year, stream and description sections is shown only
     * when its text is non-empty, and its heading and divider line follow it. For dialog 3 it
     * starts the loader for pendingItem; with no pending item, the progress dialog is removed by a
     * posted task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        titleText.setText(this.trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio257528.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem selection = this.pendingItem;
            if (selection != null) {
                // Live streams fetch stream info only when isNewPage reports the uri as new;
                // otherwise the info dialog is shown with AudioTrack.empty(), which gives title
                // and description only.
                if (selection.type.isLiveStream()) {
                    if (isNewPage(selection.uri)) {
                        this.pendingItem = selection;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(AudioTrack track) {
                                Audio257528.this.showTrackInfo(selection, track);
                            }
                        };
                        Downloader downloader = new Downloader(new Audio257528$16(this, selection));
                        this.infoLoader = downloader;
                        downloader.execute(new String[]{selection.uri});
                    } else {
                        showTrackInfo(selection, AudioTrack.empty());
                    }
                } else {
                    this.pendingItem = selection;
                    TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                            Audio257528.this.infoLoader = null;
                            Audio257528.this.pendingItem = null;
                            if (Audio257528.this.handler != null) {
                                Audio257528.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio257528.this.removeDialog(3);
                                        Audio257528.this.trackTitle = title != null && title.length() > 0 ? title : selection.title;
                                        Audio257528.this.trackAlbum = album;
                                        Audio257528.this.trackArtist = artist;
                                        Audio257528.this.trackYear = year;
                                        Audio257528.this.trackShoutcast = "";
                                        Audio257528.this.trackDescription = selection.description;
                                        Audio257528.this.trackInfoScrollY = 0;
                                        Audio257528.this.showingTrackInfo = true;
                                        Audio257528.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened as "folder/uri" inside the app assets when the
                    // playlist has a non-empty folder, else as the bare uri: folder "audio" and
                    // uri "a.mp3" open "audio/a.mp3". When the asset cannot be opened, the loader
                    // and pending item are cleared and the error path still shows a dialog.
                    if (selection.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(new Audio257528$17(this, selection));
                        this.infoLoader = assetLoader;
                        try {
                            String assetFileName = selection.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetFileName : assetFileName;
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoLoader = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                Runnable errorRunnable = new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio257528.this.removeDialog(3);
                                        Audio257528.this.trackTitle = selection.title;
                                        Audio257528.this.trackAlbum = "";
                                        Audio257528.this.trackArtist = "";
                                        Audio257528.this.trackYear = "";
                                        Audio257528.this.trackShoutcast = "";
                                        Audio257528.this.trackDescription = selection.description;
                                        Audio257528.this.trackInfoScrollY = 0;
                                        Audio257528.this.showingTrackInfo = true;
                                        Audio257528.this.showDialog(2);
                                    }
                                };
                                this.handler.post(new Audio257528$18(this, selection));
                            }
                        }
                    } else {
                        // Other non-stream tracks have their metadata read by LocalMetadataTask
                        // from the uri.
                        LocalMetadataTask meta = new LocalMetadataTask(new Audio257528$17(this, selection));
                        this.infoLoader = meta;
                        meta.execute(new String[]{selection.uri});
                    }
                }
            } else if (this.handler != null) {
                Runnable closeRunnable = new Runnable() {
                    @Override
                    public final void run() {
                        Audio257528.this.removeDialog(3);
                    }
                };
                this.handler.post(new Audio257528$19(this));
            }
        }
    }
    
    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens, so they stay right after changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int modeItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1, 2 and 3 continue the request with sound types 1, 2 and 4 at the pending position,
     * but only when the first result is a grant. The pending values are cleared on every path,
     * denials and unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtonePosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtonePosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtonePosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtonePosition = -1;
    }
    
    /**
     * Only expandable playlists are refreshed on return. The status stored by the manager decides
     * the step: EXPANDED expands again, SAVED loads the saved file with a 24-hour max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio257528_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Stores the same keys that onCreate restores. The track-info scroll offset is read from the
     * live view only while the dialog shows; otherwise the last stored offset is kept in the
     * field.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastPageHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the player with the START action unless a bind is done or in progress. Each receiver
     * is created and registered only when its field is null, and onStop unregisters it and clears
     * the field, so registrations always come in pairs. updateSeekBar at the end redraws the bar
     * when the service is still bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.playerBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257528.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }
        updateSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * sync, unbinds the player and unregisters every receiver. The title view and seek bar are
     * dropped so the next start finds them again, and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio257528_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.playerBound) {
            unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }
    
    /**
     * A new toolbar color also becomes the background of the control bar; -1 keeps the current
     * one. The text color is applied in either case, and -1 makes applyToolbarColors use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newTextColor) {
        if (newToolbarColor != -1) {
            this.toolbarColor = newToolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(newTextColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Called by the AndromoActivity base class to set this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
