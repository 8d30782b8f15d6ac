/*
 * Shows a playlist of audio tracks in a list with a playback control bar, and hands the actual
 * playback to a bound AudioService, which it drives with action intents and whose broadcasts it
 * follows. The playlist is built from resource arrays, or for expandable playlists is loaded,
 * expanded and saved by Audio258533_PlaylistManager, which returns its result through a static
 * hand-off plus a broadcast. onCreate picks or requests the playlist, onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters, so those calls must stay
 * paired. Shuffle and repeat modes live in one shared-preferences file and are pushed into both
 * the activity's playlist and the service's copy. The per-track context menu shares tracks, shows
 * track-info dialogs, drives a cache service, and sets a track as ringtone, notification or alarm
 * sound through a chain of permission checks.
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
 * The activity registers itself as click listener for every control-bar button and passes itself
 * to PlaylistAdapter in setupList, so row taps and row context menus come back through
 * onTrackSelected and onCreateTrackMenu.
 */
public class Audio258533 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable is its only user here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and the
     * share paths use it for the fallback text when no track text is available.
     */
    int appNameRes = -1;

    public Audio258533() {
    }

    /**
     * Order matters: the control bar is inflated before the buttons are looked up, the list is set
     * up before any playlist is attached, and saved state is restored before deciding how to
     * obtain the playlist, because that decision reads the restored flags.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio258533_activity_title);
        // The playback controls sit behind a ViewStub so the shared layout only carries them when
        // this activity asks for them; every later lookup of the control views depends on this
        // inflation having happened.
        ViewStub playbackControls = (ViewStub) this.findViewById(R.id.music_controls);
        if(playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 keeps the id that the music_controls layout gives its own root
            // instead of overriding it.
            playbackControls.setInflatedId(-1);
            View view = playbackControls.inflate();
            if(view == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updateControlVisibility swaps their
        // visibility on every state change; the other buttons only need their click listener.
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

        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view is assumed present in audio_main; later code such as playTrack and the
        // receivers dereference it without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameResId(this);
        }

        // True when the activity was recreated while a track-info lookup was running, which makes
        // the playlist load below use a maximum age of 0 instead of one day.
        boolean retrieving = false;
        if(savedInstanceState != null) {
            // These keys mirror onSaveInstanceState exactly; a renamed key on one side silently
            // loses that piece of state on recreation.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                retrieving = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text reapplies it to the title view, which also records it
            // again in statusText.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; the shown code never sets it to true, so the auto-start paths
        // in setupList and onServiceConnected stay dormant unless something else does.
        this.needsPlayStart = false;
        // When the playlist manager is not already working, this activity starts the work itself;
        // otherwise a running load or expansion will report back through PlaylistManagerReceiver
        // once onStart registers it.
        if(!Audio258533_PlaylistManager.isRunning(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio258533_track_types, R.array.Audio258533_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Asks the manager for the saved playlist file if it is younger than 86400000 ms
                // (24 hours); while track info is shown or being fetched, 0 is passed as the
                // maximum age instead.
                this.loadPlaylist(!this.showingTrackInfo && !retrieving?86400000L:0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list can be shown at once without any broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used by expandPlaylist, so playlists built on both paths
                // carry one identity.
                expander.id = "Audio258533/playlist_738428_647135_258533";
                expander = expander.fromResources(this, R.array.Audio258533_track_files
                        , R.array.Audio258533_track_titles, R.array.Audio258533_track_descriptions
                        , R.array.Audio258533_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The persisted modes are applied before build so the new playlist starts in the
                // user's last shuffle and repeat state.
                expander.shuffleMode = this.loadShuffleMode();
                expander.repeatMode = this.loadRepeatMode();
                expander.className = this.getClass().getName();
                this.currentPlaylist = expander.build();
                this.setupList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed
            // because no saved state exists to supply it.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this
                        , R.array.Audio258533_track_types, R.array.Audio258533_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If an expansion is under way, the refresh spinner is requested now; since the menu
            // may not exist yet, showRefreshProgress may only defer it.
            if(Audio258533_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            // The display rotation is recorded in lastRotation; nothing in the shown code reads it
            // afterwards.
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyTheme to take the colors from the toolbar theme, because no toolbar swatch
        // is known yet.
        this.applyTheme(-1);
    }

    /**
     * Called once the toolbar colors are known; -1 for the background means no color was found,
     * and the control panel then keeps its current background.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout panel = (LinearLayout)this.findViewById(R.id.music_controls);
            if(panel != null) {
                panel.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing the title color makes the control icons and texts match the toolbar text; a -1
        // here falls back to the theme color again.
        this.applyTheme(titleTextColor);
    }


    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void onUserLeaveHint() {
    }

    protected boolean isParentReachable() {
        // Delegates to the shared helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The share item is forced onto the toolbar with an explicit icon when sharing is enabled and
     * removed otherwise; the refresh item exists only for expandable playlists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
            // Keeping the refresh item in a field lets showRefreshProgress and hideRefreshProgress
            // expand or collapse its action view later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the item is
            // available.
            if(this.startProgressWhenActionReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Request code 50 is the write-settings screen opened by checkWriteSettingsAndSet; the result
     * code is ignored and the permission is checked directly, because the user may grant it and
     * still come back with a cancel result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Continues the sound-setting flow that was interrupted by the settings screen,
                // using the request code and item index saved before leaving.
                if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.checkStorageAndSet(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                // Without the permission the pending request is dropped, so a later permission
                // result cannot act on stale values.
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true for actions handled here and defers everything else to the superclass menu
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        byte handled = 0;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist to store the mode on; with none loaded the item
                // falls through to the superclass.
                if(this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                }
                break;
            case R.id.share:
                // Share text prefers the service's live now-playing text, then the activity's
                // current playlist item, then a generic line with the app name, in that order.
                String shareText = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The placeholder "no track" text is not worth sharing, so it counts as no
                    // title.
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // Remote items get their URI appended; for title "Song" and a remote item this
                    // yields the listening_to text for "Song", a space, then the URI.
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.currentPlaylist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameRes)});
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = 1;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    // Playback commands are sent as intents to the service class rather than as
                    // direct calls, so they reach the service through its intent handling even if
                    // it stopped meanwhile.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = 1;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so setupList can
                // scroll back to it when the expanded playlist arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
        }

        return handled != 0 || super.onOptionsItemSelected(item);
    }

    /**
     * Runs before each menu display, checking the radio items that match the persisted modes so
     * the menu reflects changes made through the indicator buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleSubmenuItem != null) {
            SubMenu shuffleSubMenu = shuffleSubmenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                int shuffleModeId = this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeId);
                if(shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatSubmenuItem != null) {
            SubMenu repeatSubMenu = repeatSubmenuItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeatMode = this.loadRepeatMode();
                int repeatModeId;
                // An unknown stored mode checks the "off" item, the same as OFF.
                switch(currentRepeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                }

                MenuItem checkedItem = repeatSubMenu.findItem(repeatModeId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions come from rows that no longer map to a track and are ignored.
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu entry encodes its action in the group id and the track position in the item id, so
     * onContextItemSelected can recover both without other state.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid position or while no playlist is loaded.
        if(this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            AudioItem item = this.currentPlaylist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry only appears for a real item, because dialog 3 needs the
                // item to start its lookup.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; devices without telephony never see it.
            if(this.ringtoneEnabled && this.isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the playlist position set by onCreateTrackMenu, and -1 marks items that
     * did not come from that menu.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled;
        if(index != -1) {
            switch(item.getGroupId()) {
                // Groups 1 to 3 request ringtone, notification and alarm sounds; when system
                // settings can be written the storage check comes next, otherwise the user is
                // first sent to the write-settings screen.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStorageAndSet(1, index);
                        } else {
                            this.checkWriteSettingsAndSet(1, index);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStorageAndSet(2, index);
                        } else {
                            this.checkWriteSettingsAndSet(2, index);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStorageAndSet(3, index);
                        } else {
                            this.checkWriteSettingsAndSet(3, index);
                        }
                    }
                    break;
                case 4:
                    if(this.contextShareEnabled) {
                        // A share intent is only started when an item could be resolved; the
                        // toasts cover a missing playlist or a missing item.
                        Intent shareIntent = null;
                        String text;
                        if(this.currentPlaylist != null) {
                            AudioItem shareItem = this.currentPlaylist.getItem(index);
                            if(shareItem != null) {
                                text = this.buildNowPlayingText(shareItem);
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameRes)});
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    break;
                case 6:
                    if(this.currentPlaylist != null) {
                        AudioItem infoItem = this.currentPlaylist.getItem(index);
                        if(infoItem != null) {
                            // The live-stream test here has no effect; the branch between live and
                            // stored tracks is made in onPrepareDialog.
                            infoItem.type.isLiveStream();
                            // Dialog 3 reads pendingTrackItem while being prepared, so the item
                            // must be stored before showDialog.
                            this.pendingTrackItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 differ only in the autoplay flag; both download cacheable
                // non-live items, calling the bound cache service directly or else sending a
                // DOWNLOAD intent to AudioCacheService.
                case 11:
                    if(this.currentPlaylist != null) {
                        AudioItem autoplayItem = this.currentPlaylist.getItem(index);
                        if(autoplayItem != null && autoplayItem.isCacheable() && !autoplayItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(autoplayItem.uri, false, true);
                            } else {
                                Intent autoplayIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                autoplayIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", autoplayItem.uri);
                                autoplayIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", true);
                                this.startService(autoplayIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.currentPlaylist != null) {
                        AudioItem downloadItem = this.currentPlaylist.getItem(index);
                        if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, false);
                                break;
                            }

                            Intent downloadIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13:
                    if(this.currentPlaylist != null && this.cacheService != null) {
                        AudioItem cancelItem = this.currentPlaylist.getItem(index);
                        if(cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop only act when the service holds this playlist and the chosen row
                // is its current track, so a stale menu cannot pause some other track.
                case 16:
                    if(this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                        // Resetting resumePosition and autoplay keeps the service from jumping
                        // back into playback on its own after this command.
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds progress to 0: for the live current track the service seeks as
                // well, and otherwise only the cache service's stored progress is reset; the rows
                // redraw only when something changed.
                case 18:
                    if(this.audioService != null && this.currentPlaylist != null) {
                        boolean changed;
                        if(this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setProgress(this.currentPlaylist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setProgress(this.currentPlaylist.getItemUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound cache service or else by a
                // DELETE intent to AudioCacheService.
                case 19:
                    if(this.currentPlaylist != null) {
                        AudioItem deleteItem = this.currentPlaylist.getItem(index);
                        if(deleteItem != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteItem(deleteItem.uri);
                                break;
                            }

                            Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", deleteItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group above reaches this line, including those that ended early with break, so
            // they all count as handled.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Request codes 1, 2 and 3 are the context-menu groups passed through checkStorageAndSet; code
     * 3 maps to sound type 4, the alarm type in getSoundTypeName.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // A denied or interrupted request yields an empty or denied result, and then
                // nothing is set.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, 2);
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

        // The pending request is cleared for every result, granted or not, so each permission flow
        // runs at most once.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands the activity's playlist to the service and starts at the playlist's
                // current index, or at 0 when no playlist is loaded.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.resumePosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", this.currentPlaylist != null?this.currentPlaylist.getCurrentIndex():0);
                    playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the local playlist cursor moves and the rows redraw to show the new
                // selection.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.ShuffleMode shuffleMode;
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, reading the
                // persisted mode rather than the playlist's so both stay in step.
                if(id == R.id.indicator_shuffle) {
                    shuffleMode = this.loadShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                    // a toast for each step.
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * Binding and receiver registration are guarded by flags and null checks, so repeated onStart
     * calls never bind twice or register a receiver twice.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if(!this.serviceBound && !this.bindRequested) {
            // bindRequested covers the gap between asking to bind and onServiceConnected setting
            // serviceBound.
            this.bindRequested = true;
            intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // Service broadcasts cover state, now-playing text, position, track changes and errors;
        // the receiver ignores them unless the service is playing this activity's playlist.
        if(this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist-manager results arrive only while this receiver is registered, which is between
        // onStart and onStop.
        if(this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects audioService is usually null here, which leaves the seek bar
        // disabled until onServiceConnected calls this again.
        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart in full; an expandable playlist is saved first unless the manager is already
     * saving it.
     */
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio258533_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }

        if(this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        // Both bind flags are reset together so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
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

        // Dropping the cached title and seek bar views makes later code look them up again; a null
        // trackTitle also lets updatePlaybackUi refill the title from the service.
        this.trackTitle = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and current track are saved whenever the activity loses focus.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background an expandable playlist is brought up to date: if the manager's
     * last status was EXPANDED the expansion runs again, and if SAVED the file is reloaded with a
     * one-day maximum age.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio258533_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll offset is read from the live dialog view only while the info dialog is showing;
        // otherwise the key is left out and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, defaulting to OFF;
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // valueOf never returns null, so this fallback chain of playlist, then service, then OFF
        // is reached only when no preferences object was returned.
        if(repeatMode == null) {
            if(this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences; setupList reads
     * listIndex back to restore the scroll position.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so the restore always scrolls to a valid position.
            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // may be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Writing system settings has needed a runtime grant only since API 23 (M); older versions
     * always count as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * The request code and item index are stored first because the dialog, permission and settings
     * callbacks finish this flow asynchronously and read them back.
     */
    private void checkStorageAndSet(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the permission request waits until the user
            // confirms the explanation dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Audio258533.this.pendingRequestCode = -1;
                                Audio258533.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                // The stored request code is reused as the permission request code
                                // so onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio258533.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio258533.this.pendingRequestCode);
                                break;
                            default:
                                Audio258533.this.pendingRequestCode = -1;
                                Audio258533.this.pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio258533.this.pendingRequestCode = -1;
                        Audio258533.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already granted the sound is set at once, mapping request codes
            // 1, 2, 3 to sound types 1, 2, 4.
            switch(requestCode) {
                case 1:
                    this.setAsSound(itemIndex, 1);
                    break;
                case 2:
                    this.setAsSound(itemIndex, 2);
                    break;
                case 3:
                    this.setAsSound(itemIndex, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Sends the user to the system write-settings page for this package; onActivityResult with
     * code 50 resumes the flow using the stored request code and index.
     */
    private void checkWriteSettingsAndSet(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio258533.this.pendingRequestCode = -1;
                        Audio258533.this.pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan"));
                        Audio258533.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio258533.this.pendingRequestCode = -1;
                        Audio258533.this.pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio258533.this.pendingRequestCode = -1;
                Audio258533.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the button value, -1 for positive
     * and -2 for negative; back or outside-tap dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 is the progress dialog that starts the
     * lookup; this runs on every showDialog, so it fills from the current fields each time.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // trackInfoView is created in onCreateDialog, so it exists whenever dialog 2 has been
            // created.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView headingView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(headingView != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        headingView.setText(this.trackInfoTitle);
                    } else {
                        headingView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section has a heading, a divider and a text view that are shown or
                // hidden together; a null or empty value hides all three.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text is laid out;
                        // scrolling immediately would clamp to the old content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio258533.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // A null pending item, for example after recreation cleared it, closes the progress
            // dialog instead of starting a lookup.
            final AudioItem pendingItem = this.pendingTrackItem;
            if(pendingItem != null) {
                if(pendingItem.type.isLiveStream()) {
                    // Live streams are only fetched when their URL differs from lastBadHtml;
                    // otherwise the dialog shows an empty track at once.
                    if(this.isNewHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(AudioTrack track) {
                                Audio258533.this.showTrackInfo(pendingItem, track);
                            }
                        };
                        Downloader downloader = new Downloader(new Audio258533$16(this, pendingItem));
                        // The running lookup is kept in trackInfoTask so cancelling the progress
                        // dialog or destroying the activity can cancel it.
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfo(pendingItem, AudioTrack.empty());
                    }
                } else {
                    this.pendingTrackItem = pendingItem;
                    TrackInfoTask.Listener localListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(AudioTrack track) {
                            Audio258533.this.showTrackInfo(pendingItem, track);
                        }
                    };
                    // Asset tracks are read from an asset file descriptor, so the playlist folder
                    // must be prefixed: folder "audio" and URI "a.mp3" open "audio/a.mp3", while a
                    // null or empty folder opens the URI as is.
                    if(pendingItem.isAsset()) {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(new Audio258533$17(this, pendingItem));
                        this.trackInfoTask = assetInfoLoader;

                        try {
                            String assetPath = pendingItem.uri;
                            String folder = this.currentPlaylist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                            assetInfoLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                Runnable errorRunnable = new Runnable() {
                                    public final void run() {
                                        Audio258533.this.showTrackInfo(pendingItem, AudioTrack.empty());
                                    }
                                };
                                this.handler.post(new Audio258533$18(this, pendingItem));
                            }
                        }
                    } else {
                        // Other local items are read from their URI in the background.
                        LocalMetadataTask localMetadataTask = new LocalMetadataTask(new Audio258533$17(this, pendingItem));
                        this.trackInfoTask = localMetadataTask;
                        localMetadataTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if(this.handler != null) {
                Runnable closeRunnable = new Runnable() {
                    public final void run() {
                        Audio258533.this.removeDialog(3);
                    }
                };
                // The dialog is closed through the handler rather than during its own preparation.
                this.handler.post(new Audio258533$19(this));
            }
        }

    }

    /**
     * Setting a sound requires mounted external storage, a valid playlist index, a non-live track
     * and, for ringtones, a phone radio; each failure has its own toast, and the work is delegated
     * to SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if("mounted".equals(state)) {
            if(this.currentPlaylist != null) {
                AudioItem item = null;
                if(this.currentPlaylist.isValidIndex(index)) {
                    item = this.currentPlaylist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // getSoundTypeName only accepts 1, 2 and 4, which are the only types any
                        // caller passes here.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.isTelephonyAvailable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent along because asset items are stored
                        // relative to it.
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The mode goes to the activity's playlist and to the service's copy; choosing SHUFFLE
     * reorders both.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if(this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        if(this.audioService != null) {
            Playlist prevPlaylist = this.audioService.getPlaylist();
            if(prevPlaylist != null) {
                prevPlaylist.shuffleMode = shuffleMode;
                if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service playlist is reshuffled only when its order differs from the
                    // activity's; when both fields point to the same object it was already
                    // shuffled just above and is not shuffled twice.
                    if(this.currentPlaylist != null?!prevPlaylist.hasSameOrder(this.currentPlaylist):true) {
                        prevPlaylist.shuffle();
                    }
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                // Persisted under PLAYLIST_MODE, the key loadShuffleMode reads, so the choice
                // survives restarts.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; the indicator buttons pass a status message.
        if(status != null && status.length() > 0) {
            this.showToast(status);
        }

    }

    /**
     * Unlike shuffle, repeat goes through the service setter, then to the local playlist, the
     * indicator and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences settings = this.getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(status != null && status.length() > 0) {
            this.showToast(status);
        }

    }

    /**
     * True when the service holds the same playlist as this activity, whether or not it is
     * playing; callers check playback state separately.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having a phone radio; only PHONE_TYPE_NONE
        // counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * lastBadHtml holds a URL to skip; a null URL never counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * A cache file counts only when the cache service is bound and the file at its mapped path
     * exists.
     */
    private boolean hasCacheFile(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    private void setTimeTotal(String time) {
        if(this.timeTotal == null) {
            this.timeTotal = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotal != null) {
            this.timeTotal.setText(time);
        }

    }

    private void setTrackTitle(String message) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the latest text.
        this.statusText = message;
        if(this.trackTitle == null) {
            this.trackTitle = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitle != null) {
            this.trackTitle.setText(message);
        }

    }

    private void setTimeCurrent(String time) {
        if(this.timeCurrent == null) {
            this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrent != null) {
            this.timeCurrent.setText(time);
        }

    }

    private void showRefreshProgress() {
        if(this.refreshMenuItem != null) {
            // Expanding the refresh item's action view is how the spinner is shown.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenActionReady = false;
        } else {
            // The menu is not created yet; start the progress once it is.
            this.startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Clearing the flag also cancels any spinner that was deferred until the menu existed.
        this.startProgressWhenActionReady = false;
    }

    /**
     * Starts a full expansion in Audio258533_PlaylistManager and shows the spinner; the result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent listManagerIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio258533_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio258533/playlist_738428_647135_258533";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.className = this.getClass().getName();
        // The skeleton playlist is handed over through a static setter before the intent is sent,
        // since startService only queues the work and the manager picks the playlist up later.
        Audio258533_PlaylistManager.setPlaylist(expander.build());
        listManagerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258533_track_files);
        listManagerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258533_track_titles);
        listManagerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258533_track_descriptions);
        listManagerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258533_track_types);
        listManagerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio258533_playlist.json");
        // The manager is asked to save after expanding, so the EXPANDED handler does not save
        // again.
        listManagerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(listManagerIntent);
        this.showRefreshProgress();
    }

    /**
     * The current playlist is published through the static setter before startService, so the
     * manager has it when it handles SAVE.
     */
    private void savePlaylistFile() {
        Intent listManagerIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.action.SAVE", null, this, Audio258533_PlaylistManager.class);
        listManagerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio258533_playlist.json");
        Audio258533_PlaylistManager.setPlaylist(this.currentPlaylist);
        this.startService(listManagerIntent);
    }

    /**
     * Asks the manager to load the saved file; a file older than the given age, or missing, is
     * reported as PLAYLIST_NOT_LOADED, which triggers a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent listManagerIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.action.LOAD", null, this, Audio258533_PlaylistManager.class);
        listManagerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio258533_playlist.json");
        listManagerIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(listManagerIntent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track selected in it.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist prevPlaylist = this.audioService.getPlaylist();
            if(prevPlaylist != null) {
                Playlist.checkState();
                // The receivers store the new playlist in currentPlaylist before calling here, so
                // this compares the service's playlist with the new one; a different playlist
                // leaves the service untouched.
                if(!prevPlaylist.isEqualTo((Object)this.currentPlaylist)) {
                    if(!prevPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int trackIndex = prevPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the item the service is
                    // playing; otherwise the item is searched in the new list, first by item and
                    // then by URI, so for a service item at old index 3 that now sits at 5, index
                    // 5 is selected.
                    if(trackIndex == -1 || !AudioItem.areSame(prevPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes over the service's playback state so the rows show the
                // right icons.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // A single Toast is reused so rapid toggles replace the text instead of queuing
            // several toasts.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void startBlink() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }

    }

    private void stopBlink() {
        // Stopping the blink restores the elapsed time, which a tick may have left invisible.
        if(this.blinkTimer != null && this.timeCurrent != null) {
            this.blinkTimer.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }

    }

    private void updateControlVisibility(boolean isPlaying) {
        // Pause replaces play only while playback is running on this activity's playlist, so
        // exactly one of the two buttons is visible.
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Type 4 is the alarm sound, which is why request code 3 is converted to 4 by the callers; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch(soundType) {
            case 1:
                soundTypeName = this.getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, plus the URI for remote
     * items; title "T" with album "A" and year "Y" gives "T (A, Y)", and an untitled item falls
     * back to its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if(item != null) {
            result = item.title;
            String album;
            String artist;
            if(result != null && result.length() > 0) {
                album = item.album;
                artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    result = result + " (";
                    if(hasAlbum) {
                        result = result + album;
                        if(hasArtist) {
                            result = result + ", " + artist;
                        }

                        if(hasYear) {
                            result = result + ", " + year;
                        }
                    } else if(hasArtist) {
                        result = result + artist;
                        if(hasYear) {
                            result = result + ", " + year;
                        }
                    } else if(hasYear) {
                        result = result + year;
                    }

                    result = result + ")";
                }

                if(item.isRemote()) {
                    if(result.length() > 0) {
                        result = result + " ";
                    }

                    result = result + item.uri;
                }
            } else {
                album = item.uri;
                if(album != null && album.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        }

        // The result is always passed through the listening_to format, even when the inner text is
        // empty.
        result = this.getString(R.string.listening_to, new Object[]{result});
        return result;
    }

    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        // The elapsed-time label is reset together with the seek bar so they never disagree.
        this.setTimeCurrent("0:00");
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            // SHUFFLE keeps the current icon and only tints it active; the other modes restore the
            // plain shuffle icon in the inactive tint.
            switch(shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
            // icon, told apart only by the inactive or active tint.
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * -1 means no toolbar text color is known, so the active color is taken from the toolbar
     * theme's text color.
     */
    private void applyTheme(int titleTextColor) {
        if(titleTextColor == -1) {
            int resId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                Context themedContext = ThemeAttributes.getThemedContext(this, resId);
                this.activeColor = ThemeAttributes.getTextColor(themedContext);
            }
        } else {
            this.activeColor = titleTextColor;
        }

        // The inactive color starts equal to the active one and is only dimmed when a toolbar
        // theme is defined.
        this.inactiveColor = this.activeColor;
        int resId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            Context themedContext = ThemeAttributes.getThemedContext(this, resId);
            this.inactiveColor = ThemeAttributes.getInactiveColor(themedContext, this.activeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator recolor them per mode later.
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * The seek bar is enabled only while the service holds this playlist; otherwise it stays
     * disabled and the rest of the playback UI is left as it is.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    // The seek bar maximum is the track duration, so progress values and positions
                    // share the same units.
                    int seekPosition = this.audioService.getDuration();
                    this.seekBar.setMax(seekPosition);
                    // The title is filled from the service only when the title view has been
                    // dropped, as onStop and playTrack do, so a restored status text is not
                    // overwritten.
                    if(this.trackTitle == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    seekPosition = this.audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 with the bar at the start.
                    if(seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setTimeCurrent(TimeFormat.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }

                    seekPosition = this.audioService.getDuration();
                    if(seekPosition != -1) {
                        this.setTimeTotal(TimeFormat.format(seekPosition));
                    } else {
                        this.setTimeTotal("0:00");
                    }

                    // The progress updater is scheduled only while playing, and it reschedules
                    // itself every 1000 ms until playback stops.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic progress updates from the updater and
                        // receivers have fromUser false and are ignored here.
                        if(fromUser && Audio258533.this.audioService != null) {
                            if(Audio258533.this.isPlayingThisPlaylist()) {
                                Audio258533.this.audioService.seekTo(progress);
                            }

                            Audio258533.this.setTimeCurrent(TimeFormat.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updateControlVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Redraws both indicators from the persisted modes, which may have changed while the service
     * or playlist was being replaced.
     */
    private void refreshModeIndicators() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        this.updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        this.updateRepeatIndicator(repeatMode);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the running lookup stops it from reporting to an activity that no longer
        // exists.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio258533_activity_title);
    }

    /**
     * Lookup callbacks may run off the main thread, so the dialog work is posted to the handler;
     * the task and pending item are cleared first so a cancel no longer targets a finished lookup.
     */
    void showTrackInfo(final AudioItem specifiedItem, final AudioTrack track) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    // Dialog 3 is removed rather than dismissed so it is built anew for the next
                    // lookup.
                    Audio258533.this.removeDialog(3);
                    Audio258533.this.setTrackInfo(specifiedItem, track);
                    Audio258533.this.trackInfoScrollY = 0;
                    // showingTrackInfo lets onSaveInstanceState capture the scroll offset and
                    // reopen the dialog state after recreation.
                    Audio258533.this.showingTrackInfo = true;
                    Audio258533.this.showDialog(2);
                    Audio258533.this.isNewHtml(specifiedItem.uri);
                }
            });
        }

    }

    private void setTrackInfo(AudioItem item, AudioTrack track) {
        // The check compares against the shared empty track by identity, so only real metadata
        // fills the stream section.
        if(track != null && track != AudioTrack.empty()) {
            String nl = System.getProperty("line.separator");
            if(track.getSongTitle().length() > 0) {
                // A known song title is appended under the item title after a blank line built
                // from two line separators.
                this.trackInfoTitle = item.title + nl + nl + track.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            String status;
            if(track.status != 0) {
                status = this.getString(R.string.metadata_status_online);
            } else {
                status = this.getString(R.string.metadata_status_offline);
            }

            // Builds a multi-line stream block with online status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each on its own line.
            this.trackInfoShoutcast = status + nl + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners)}) + nl + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(track.peakListeners)}) + nl + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(track.maxListeners)}) + nl + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(track.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so those sections stay hidden in dialog 2.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    protected Dialog onCreateDialog(int id) {
        Object dialog = null;
        switch(id) {
            case 2:
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a closed dialog is not treated as
                        // open on recreation.
                        Audio258533.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio258533.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // but only while a lookup is still running.
                        if(Audio258533.this.trackInfoTask != null) {
                            Audio258533.this.trackInfoTask.cancel(true);
                            Audio258533.this.trackInfoTask = null;
                            Audio258533.this.pendingTrackItem = null;
                            Audio258533.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (Dialog)dialog;
    }

    /**
     * The adapter is created once and later only given the new playlist, which keeps the list
     * state and avoids re-binding the listeners.
     */
    private void setupList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio258533));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                // Scrolls to the row saved by savePlaylistState, or to the top when none was
                // saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.needsPlayStart && this.currentPlaylist != null && this.audioService != null) {
                boolean isSamePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-start plays the first track when the service is stopped, or when it is
                // paused on another playlist; a pause on this playlist is left alone.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }

                this.needsPlayStart = false;
            }
        }

    }

    /**
     * Selects the track locally, then starts it in the service; nothing is sent when the adapter
     * has no item at that index or the service is not bound.
     */
    private void playTrack(int index) {
        if(this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view lets updatePlaybackUi fill the new track's title.
            this.trackTitle = null;
            // If the service is not yet bound, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the current playback
     * state in the background, then redraws the list if anything changed; the activity field must
     * be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio258533 activity;

        protected final void onPostExecute(Object result) {
            boolean allChanged = ((Boolean)result).booleanValue();
            // A cancelled task or a pass that changed nothing leaves the list alone.
            if(!this.isCancelled() && allChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        protected final Object doInBackground(Object[] objects) {
            boolean allChanged = false;
            if(this.activity.currentPlaylist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used so no row
                    // matches the playing track.
                    AudioItem playingItem = samePlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int size = this.activity.currentPlaylist.size();

                    for(int currentIndex = 0; currentIndex < size && !this.isCancelled(); ++currentIndex) {
                        AudioItem currentItem = this.activity.currentPlaylist.getItem(currentIndex);
                        if(currentItem != null) {
                            String sourceUrl = currentItem.uri;
                            boolean match = AudioItem.areSame(currentItem, playingItem);
                            if(this.activity.cacheService.contains(sourceUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(sourceUrl);
                                // An entry marked cached loses the mark when caching is off or its
                                // file is gone.
                                if(cacheItem.cached && !(cacheEnabled && this.activity.hasCacheFile(sourceUrl))) {
                                    this.activity.cacheService.setCached(sourceUrl, false);
                                    allChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for cacheable non-live
                                // tracks are started here; entries still marked playing or
                                // streaming but no longer current are reset to STOPPED.
                                if(autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(currentItem.uri, false, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !match)) {
                                    this.activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                    allChanged = true;
                                }
                            }

                            // The row that matches the playing track gets STREAMING, PLAYING or
                            // PAUSED from the live service state.
                            if(samePlaylist && match) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.STREAMING);
                                        allChanged = true;
                                    } else {
                                        this.activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.PLAYING);
                                        allChanged = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.PAUSED);
                                    allChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached marks can be checked.
                    int size = this.activity.currentPlaylist.size();

                    for(int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem currentItem = this.activity.currentPlaylist.getItem(index);
                        if(currentItem != null) {
                            String sourceUrl = currentItem.uri;
                            if(this.activity.cacheService.contains(sourceUrl) && this.activity.cacheService.getItem(sourceUrl).cached && !(cacheEnabled && this.activity.hasCacheFile(sourceUrl))) {
                                this.activity.cacheService.setCached(sourceUrl, false);
                                allChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(allChanged);
        }

        protected final void onCancelled() {
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, from which the service object is taken;
            // the connection is then marked bound and the playback UI filled.
            Audio258533.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio258533.this.serviceBound = true;
            Audio258533.this.updatePlaybackUi();
            if(Audio258533.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio258533.this.startBlink();
            }

            if(Audio258533.this.currentPlaylist != null && Audio258533.this.audioService != null) {
                Playlist servicePlaylist = Audio258533.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds this playlist, the activity adopts the
                    // service's object so both share the same current index and order.
                    if(Audio258533.this.currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        Audio258533.this.currentPlaylist = servicePlaylist;
                        Audio258533.this.audioService.resumePosition = 0;
                        Audio258533.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio258533.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist without starting playback.
                    Audio258533.this.audioService.setPlaylist(Audio258533.this.currentPlaylist);
                    Audio258533.this.audioService.resumePosition = 0;
                    Audio258533.this.audioService.setAutoPlay(false);
                }

                if(Audio258533.this.needsPlayStart) {
                    Audio258533.this.playTrack(0);
                    Audio258533.this.needsPlayStart = false;
                }
            }

            // Indicators are redrawn last because the adopted playlist may carry other modes.
            Audio258533.this.refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            Audio258533.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio258533.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio258533.this.cacheServiceBound = true;
            // Once bound, the cache service is asked for this activity's own cache data file.
            Audio258533.this.cacheService.requestCache("Audio258533_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio258533.this.cacheServiceBound = false;
            Audio258533.this.cacheHandle = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible, which is how a paused
     * track is shown.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio258533.this.timeCurrent != null) {
                if(Audio258533.this.blinkVisible) {
                    Audio258533.this.timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    Audio258533.this.timeCurrent.setVisibility(View.INVISIBLE);
                }
                Audio258533.this.blinkVisible = !Audio258533.this.blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once per tick and reschedules itself only while playback
     * continues, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(Audio258533.this.audioService != null) {
                if(Audio258533.this.seekBar != null) {
                    int position = Audio258533.this.audioService.getCurrentPosition();
                    if(position != -1) {
                        Audio258533.this.seekBar.setProgress(position);
                        String totalTime = TimeFormat.format(position);
                        Audio258533.this.setTimeCurrent(totalTime);
                    } else {
                        // A position of -1 still updates the bar, while the label shows 0:00.
                        Audio258533.this.seekBar.setProgress(position);
                        Audio258533.this.setTimeCurrent("0:00");
                    }

                    if(Audio258533.this.audioService.isPlaying()) {
                        Audio258533.this.seekBar.postDelayed(Audio258533.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies the manager's results; the busy state was set by loadPlaylist or expandPlaylist, and
     * the playlist itself comes from the manager's static getter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean isSamePlaylist = true;
            String action = intent.getAction();
            Playlist newPlaylist;
            if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true only when the service exists
                // and holds no playlist or this one, which also makes the later audioService use
                // safe.
                isSamePlaylist = Audio258533.this.audioService != null && (Audio258533.this.audioService.getPlaylist() == null || Audio258533.this.audioService.getPlaylist().isSamePlaylist(Audio258533.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio258533.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio258533.this.loadShuffleMode();
                newPlaylist = Audio258533_PlaylistManager.getPlaylist();
                if(newPlaylist != null) {
                    Audio258533.this.currentPlaylist = newPlaylist;
                    // A loaded file may carry old modes, so the persisted shuffle and repeat modes
                    // are applied over it.
                    Audio258533.this.currentPlaylist.repeatMode = repeatMode;
                    Audio258533.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio258533.this.syncPlaylist(Audio258533.this.currentPlaylist);
                    Audio258533.this.setupList();
                    Audio258533.this.refreshModeIndicators();
                    // The loaded playlist is written back to the file right away.
                    Audio258533.this.savePlaylistFile();
                    if(isSamePlaylist) {
                        Audio258533.this.audioService.setPlaylist(Audio258533.this.currentPlaylist);
                        Audio258533.this.audioService.resumePosition = 0;
                    }

                    Audio258533.this.updatePlaybackUi();
                    if(Audio258533.this.audioService != null && Audio258533.this.isPlayingThisPlaylist() && Audio258533.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio258533.this.startBlink();
                    }
                }
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio258533.this.expandPlaylist();
            } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except no save here because the manager was asked to save
                // after expanding, and the spinner is hidden at the end.
                isSamePlaylist = Audio258533.this.audioService != null && (Audio258533.this.audioService.getPlaylist() == null || Audio258533.this.audioService.getPlaylist().isSamePlaylist(Audio258533.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio258533.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio258533.this.loadShuffleMode();
                newPlaylist = Audio258533_PlaylistManager.getPlaylist();
                if(newPlaylist != null) {
                    Audio258533.this.currentPlaylist = newPlaylist;
                    Audio258533.this.currentPlaylist.repeatMode = repeatMode;
                    Audio258533.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio258533.this.syncPlaylist(Audio258533.this.currentPlaylist);
                    Audio258533.this.setupList();
                    Audio258533.this.refreshModeIndicators();
                    if(isSamePlaylist) {
                        Audio258533.this.audioService.setPlaylist(Audio258533.this.currentPlaylist);
                        Audio258533.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it spinning.
                Audio258533.this.hideRefreshProgress();
            } else if(!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio258533.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");
                if(message != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING ends the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio258533.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback never changes these controls.
            if(Audio258533.this.isPlayingThisPlaylist()) {
                if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE");
                    intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, the pause button and a zeroed bar, and
                        // stops any blink left from a pause.
                        case Preparing:
                            if(Audio258533.this.audioService != null) {
                                Audio258533.this.setTrackTitle(Audio258533.this.audioService.getNowPlayingText());
                            }

                            Audio258533.this.updateControlVisibility(true);
                            Audio258533.this.stopBlink();
                            if(Audio258533.this.seekBar != null) {
                                Audio258533.this.seekBar.setProgress(0);
                            }

                            Audio258533.this.setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            Audio258533.this.resetSeekBar();
                            Audio258533.this.updateControlVisibility(false);
                            Audio258533.this.stopBlink();
                            // On stop the title is blanked, unless it is null or already the "no
                            // track" placeholder.
                            if(Audio258533.this.statusText == null || Audio258533.this.statusText.equals(Audio258533.this.getString(R.string.no_track))) {
                                break;
                            }

                            Audio258533.this.setTrackTitle("");
                            break;
                        case Playing:
                            Audio258533.this.updatePlaybackUi();
                            Audio258533.this.updateControlVisibility(true);
                            Audio258533.this.stopBlink();
                            break;
                        case Paused:
                            Audio258533.this.updateControlVisibility(false);
                            Audio258533.this.startBlink();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so play and pause markers follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio258533.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio258533.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION", 0);
                        Audio258533.this.seekBar.setProgress(seekPosition);
                        Audio258533.this.setTimeCurrent(TimeFormat.format(seekPosition));
                    }
                } else if("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text becomes the "no track" placeholder; while stopped, a
                    // real title is replaced by an empty string.
                    if(nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio258533.this.getString(R.string.no_track);
                    } else if(Audio258533.this.audioService != null && Audio258533.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio258533.this.statusText != null && !Audio258533.this.statusText.equals(Audio258533.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    Audio258533.this.setTrackTitle(nowPlaying);
                } else if(!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title line.
                    String errorMessage = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio258533.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    String lastBadHtml_unused_guard;
    /**
     * URL that isNewHtml compares against; it is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; non-null means a lookup is running, which onCreate uses
     * to pick a zero maximum age.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner and clears the flag.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * -1 in both pending fields means no sound-setting request is waiting for a permission or
     * settings result.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The playlist shown in the list; after onServiceConnected it may be the same object the
     * service plays.
     */
    private Playlist currentPlaylist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both the playlist and the service are ready.
     */
    private boolean needsPlayStart;
    private int toolbarColor;
    private CacheStatusTask cacheStatusTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitle;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private String statusText;
    /**
     * serviceBound is true only between onServiceConnected and unbinding; bindRequested is true
     * from the bind call on.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private int lastRotation = -1;
    private AudioCacheService cacheService;
    private CacheHandle cacheHandle;
    private boolean cacheServiceBound;
    /**
     * These switches decide which context-menu entries and the share action appear; all start
     * enabled.
     */
    private boolean alarmEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper,
     * the one the dialogs and views belong to.
     */
    private final Handler handler = new Handler();
}
