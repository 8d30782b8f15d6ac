/*
 * Runs an audio playlist screen that gets its track list from resource arrays or from the playlist
 * manager service, binds to the playback service, and mirrors playback in the title, seek bar,
 * play/pause buttons and list rows. Taps and buttons send action intents to the service. Receivers
 * registered in onStart and removed in onStop feed state, position, text and playlist events back
 * into the views. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * activity's and the service's playlist. Setting a track as a sound passes through a settings and
 * storage permission flow first.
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

public class Audio257534 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Storage request codes double as the pending action type. requestWritePermission stores one
     * in pendingType and passes it as the runtime permission request code, and
     * onRequestPermissionsResult switches on it to pick ringtone, notification or alarm.
     */
    private static final int          REQUEST_STORAGE_PERM_FOR_RINGTONE      = 1;
    private static final int          REQUEST_STORAGE_PERM_FOR_NOTIFICATION  = 2;
    private static final int          REQUEST_STORAGE_PERM_FOR_ALARM         = 3;
    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission. It is
     * kept apart from the storage codes 1 to 3 so onActivityResult can recognise the return from
     * that screen.
     */
    private static final int          REQUEST_WRITE_SETTINGS_PERM     = 50;

    /**
     * Ids for the managed dialogs. showDialog with one of these calls onCreateDialog once and
     * onPrepareDialog every time, and removeDialog drops the cached instance.
     */
    private static final int          DIALOG_ID_SHOW_TRACK_INFO       = 2;
    private static final int          DIALOG_ID_GETTING_TRACK_INFO    = 3;

    /**
     * In the track context menu the group id carries the action and the item id carries the track
     * index, and onContextItemSelected reads both back. The values must stay unique across groups.
     * onCreateTrackMenu adds only the ringtone, notification, alarm, share and track info groups.
     */
    private static final int          RINGTONE_MENU_GROUP_ID          = 1;
    private static final int          NOTIFICATION_MENU_GROUP_ID      = 2;
    private static final int          ALARM_MENU_GROUP_ID             = 3;
    private static final int          SHARE_MENU_GROUP_ID             = 4;
    private static final int          TRACK_INFO_MENU_GROUP_ID        = 6;
    private static final int          SET_FOCUS_MENU_GROUP_ID         = 11;
    private static final int          SET_CACHE_MENU_GROUP_ID         = 12;
    private static final int          UNSET_CACHE_MENU_GROUP_ID       = 13;
    private static final int          START_PLAYBACK_MENU_GROUP_ID    = 14;
    private static final int          STOP_PLAYBACK_MENU_GROUP_ID     = 15;
    private static final int          UNSET_FOCUS_MENU_GROUP_ID       = 16;
    private static final int          DEL_CACHE_MENU_GROUP_ID         = 17;
    private static final int          CLEAR_QUEUE_MENU_GROUP_ID       = 18;
    private static final int          DEL_CACHE_ITEM_MENU_GROUP_ID    = 19;

    /**
     * Static, so every instance of this activity shares it; isToolbarEnabled returns it.
     */
    private static                 boolean            enabled                         = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper      = new AndromoActivity.ActivityHelper();

    /**
     * Toolbar primary color from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private        int                toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText across recreation and compared
     * with the no_track string by AudioServiceReceiver to decide whether to blank the title.
     */
    private        String             statusText;
    /**
     * Playback service instance, set in onServiceConnected and cleared only in onDestroy, so it
     * can outlive an unbind. Nearly every caller checks it for null because nothing can be sent to
     * the service until the connection arrives.
     */
    private        AudioService       audioService;
    private        AudioServiceReceiver serviceReceiver;
    private        boolean            cacheBound;
    /**
     * Cache service, set only by cacheServiceConnection. While it is null, the cache menu actions
     * start AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private        AudioCacheService  cacheService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null field means the receiver is not registered.
     */
    private        SetRingtoneReceiver ringtoneReceiver;
    private        PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass over the cache state of every track; onStop cancels it.
     */
    private        CacheStatusTask    cacheStatusTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view position.
     */
    private        View               trackInfoView;
                   /**
                    * Scroll offset of the info dialog, restored after recreation and reset to 0
                    * whenever new info is shown.
                    */
                   int                trackInfoScrollY;
                   /**
                    * Texts for the info dialog sections. An empty or null value hides that
                    * section, and all of them are saved and restored across recreation.
                    */
                   String             trackInfoTitle;
                   String             trackInfoAlbum;
                   String             trackInfoArtist;
                   String             trackInfoYear;
                   String             trackInfoShoutcast;
                   String             trackInfoDescription;
                   /**
                    * Item whose info is being fetched. Non-null means a fetch is pending; it is
                    * saved as a parcelable so onCreate can tell that a fetch was interrupted.
                    */
                   AudioItem          trackInfoItem;
                   /**
                    * Running info fetch. It is cancelled by the progress dialog's cancel listener
                    * and by onDestroy, and cleared by showTrackInfo when a result arrives.
                    */
                   TrackInfoTask      trackInfoTask;
    /**
     * Written by the metadata listener's error callback and read on the main thread, hence
     * volatile. isDifferentHtml compares item URIs with it to decide whether remote metadata is
     * fetched again.
     */
    volatile       String             lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It switches
     * onCreate, onRestart and onStop between the load, expand and save service path and a list
     * built in place.
     */
    private        boolean            playlistExpandable;
    /**
     * When true, the first track is played once both the list and the service are ready; onCreate
     * resets it to false.
     */
    private        boolean            pendingPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private        boolean            retainingInstance;
    protected      RecyclerView       recyclerView;
    protected      LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view shows progress. It is null until the menu is
     * built, or when refresh is not offered.
     */
    private        MenuItem           refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed, so onCreateOptionsMenu can
     * start it later; it is also saved across recreation.
     */
    private        boolean            startProgress;
    /**
     * Whether the refresh item stays in the options menu; it is set true for expandable playlists.
     */
    private        boolean            needRefreshAction;
                   /**
                    * True from just before the info dialog is shown until it is dismissed with OK
                    * or cancelled; onPrepareDialog fills the dialog only while it is true.
                    */
                   boolean            showingTrackInfo;
    /**
     * The activity's list. On connection it may be replaced by the service's own instance of the
     * same playlist, so that both share the current index and player state.
     */
    private        Playlist           playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private        CacheHandle        cacheHandle;
    /**
     * View references looked up lazily by their setters. onStop nulls trackTitle and seekBar so
     * they are looked up again, and playTrack nulls trackTitle so updateSeekBar reloads the title
     * from the service.
     */
    private        SeekBar            seekBar;
    private        TextView           timeCurrent;
    private        TextView           timeTotal;
    private        TextView           trackTitle;
    private        ImageButton        playButton;
    private        ImageButton        pauseButton;
                   /**
                    * -1 means the app name resource has not been looked up; onCreate resolves it
                    * for the share fallback text.
                    */
                   int                appNameResId                    = -1;
    /**
     * Pending sound action and track index, kept across the permission dialogs and screens. -1 in
     * both means nothing is pending, and each end of the flow resets them to -1.
     */
    private        int                pendingType                     = -1;
    private        int                pendingPosition                 = -1;
    @SuppressWarnings("unused")
    private        PlayerType         playerType                      = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private        Toast              toast                           = null;
    /**
     * Tints for enabled and disabled controls; both are recomputed by applyTheme from the toolbar
     * theme or the swatch color.
     */
    private        int                activeColor                     = 0xDFFFFFFF;
    private        int                inactiveColor                   = 0xDFFFFFFF;
    /**
     * Together these keep onStart from binding twice. A bind starts only when neither flag is set,
     * and onStop clears both after unbinding.
     */
    private        boolean            serviceBound                    = false;
    private        boolean            bindPending                     = false;
    /**
     * These gate which context menu entries are added and which selected actions run;
     * shareActionEnabled governs the share item in the options menu.
     */
    private        boolean            ringtoneEnabled                 = true;
    private        boolean            notificationEnabled             = true;
    private        boolean            alarmEnabled                    = true;
    private        boolean            shareEnabled                    = true;
    private        boolean            shareActionEnabled              = true;
    /**
     * Visibility applied on the next blink tick; the tick flips the flag after applying it.
     */
    private        boolean            blinkVisible                    = false;
    /**
     * Created with the activity on the main thread, so posting to it moves task callbacks and
     * error toasts onto the UI thread.
     */
    private final  Handler            handler                         = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private        int                rotation                        = -1;

    /**
     * Audio service connection
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the running service; unwrapping it gives direct
            // method access to that instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // Refresh the seek bar right away, because earlier updates found no service.
            updateSeekBar();

            // If the service was already paused when the bind completed, the time display starts
            // blinking at once. This is the same cue AudioServiceReceiver gives on a Paused
            // broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // There are three cases. If the service has a non-empty list of the same playlist,
                // its instance is adopted along with its index and state. If it has an empty list
                // or none, ours is handed over. If it plays a different playlist, that list is
                // left untouched.
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // Adopt the service's instance so both sides share the current index and
                        // player state, then point the adapter at it so the rows show the
                        // service's position.
                        playlist = currentPlaylist;
                        // A zero resume position with autoplay off hands the list over without
                        // starting or resuming playback.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A deferred play request made before the service was connected; it is consumed
                // once.
                if (pendingPlay)
                {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            // Indicators are refreshed from the saved preferences last, after the playlist has
            // settled.
            updateModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService stays set, so later calls still reach the old
            // instance until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Audio cache service connection
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Asks the cache service to open this screen's own cache data file.
            cacheService.requestCache("Audio257534_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The handle belongs to the lost connection and is dropped with it.
            cacheHandle = null;
        }
    };

    /**
     * Blink timer
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Does nothing until setTimeCurrent has looked up the time view. Example: blinkVisible
            // starts false, so the first tick hides the time, the second shows it, and so on.
            if (timeCurrent != null)
            {
                if (blinkVisible)
                {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }

                blinkVisible = (!blinkVisible);
            }
        }
    });

    /**
     * Progress updater
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service position once a second. It reposts itself only while the service
            // reports playing, so pausing or stopping ends the loop after at most one more tick.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();

                    // The service reports -1 when no position is available, and the label then
                    // shows 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar, so the loop runs on the UI thread without using
                        // the handler field.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Remote metadata listener
     */
    private class MetadataListener implements TrackInfoTask.Listener
    {
        /**
         * Item the request was made for. The info dialog takes its title and description from this
         * item, not from the result.
         */
        private final AudioItem audioItem;

        public MetadataListener(AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(AudioTrack metadata)
        {
            showTrackInfo(audioItem, metadata);
        }

        public void onTrackInfoError(AudioItem item, String html)
        {
            // Remember the response that could not be used before showing an empty info dialog.
            lastBadHtml = html;
            showTrackInfo(audioItem, AudioTrack.empty());
        }
    }

    /**
     * Local track info listener
     */
    private class AssetInfoListener implements TrackInfoTask.Listener
    {
        /**
         * As with MetadataListener, the stored item is used on error and on
         * success.
         */
        private final AudioItem audioItem;

        public AssetInfoListener(AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(AudioTrack fileInfo)
        {
            showTrackInfo(audioItem, fileInfo);
        }

        public void onTrackInfoError(AudioItem item)
        {
            showTrackInfo(audioItem, AudioTrack.empty());
        }
    }

    /**
     * Reports that the track info could not be read
     */
    private class TrackInfoErrorRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // Runs through the handler, so the progress dialog is removed and the toast shown on
            // the UI thread.
            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
            Toast.makeText(Audio257534.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * joined by commas, then the URI for remote items. Example: title Song, artist A, no album and
     * year 2001 give Song (A, 2001). With an empty title only the URI is used, and with neither
     * the inner text is the empty string.
     */
    private String formatListeningTo(AudioItem audioItem)
    {
        String listeningTo;

        if (audioItem != null)
        {
            listeningTo = audioItem.title;

            if (listeningTo != null && listeningTo.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only if at least one of the three fields is present, and
                // commas go only between present fields.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String text = listeningTo + " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    listeningTo = text + ")";
                }

                // Remote items append their URI so the recipient can open the stream.
                if (audioItem.isRemote())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }

                    listeningTo += audioItem.uri;
                }
            }
            else
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    listeningTo = audioItem.uri;
                }
                else
                {
                    listeningTo = "";
                }
            }
        }
        else
        {
            listeningTo = "";
        }

        // The result always passes through the listening_to format string, even when the inner
        // text is empty.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Second step of the sound flow. It checks WRITE_EXTERNAL_STORAGE and either acts at once,
     * asks directly, or first shows a rationale dialog. The request code is the sound type, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestWritePermission(int type, int trackIndex)
    {
        // Stored first, so the dialog callbacks and onRequestPermissionsResult can recover what to
        // do after this call has returned.
        pendingType = type;
        pendingPosition = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for a rationale after an earlier denial, so the user is told why
            // before the request is repeated.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingType is used instead of type because this runs
                                        // later, from the dialog callback.
                                        ActivityCompat.requestPermissions(Audio257534.this, new
                                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    // showConfirmDialog wires both buttons to this listener, so
                                    // declining lands here and clears the pending action.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new
                                String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // The permission is already held, so act immediately, using the index just stored in
            // pendingPosition.
            switch (type)
            {
                case REQUEST_STORAGE_PERM_FOR_RINGTONE:
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_STORAGE_PERM_FOR_NOTIFICATION:
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_STORAGE_PERM_FOR_ALARM:
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            // The action is done, so nothing is left pending.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAgeMillisecs. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * handled by PlaylistManagerReceiver. Callers pass 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.action.LOAD",
                null, this, Audio257534_PlaylistManager.class);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
                "Audio257534_playlist.json");

        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Set track info
     */
    private void setTrackInfoFields(AudioItem item, AudioTrack audioTrack)
    {
        // AudioTrack.empty() is compared by reference, so only tracks that came back from a
        // metadata lookup get the listener and bitrate section.
        if (audioTrack != null && audioTrack != AudioTrack.empty())
        {
            String newLine = System.getProperty("line.separator");

            // The remote song title is added below the item title after a blank line; without one,
            // only the item title shows.
            if (audioTrack.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + audioTrack.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A status of 0 is shown as offline and any other value as online, followed by one
            // line each for listeners, peak, maximum and bitrate.
            trackInfoShoutcast = (audioTrack.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline));
            trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners,
                    audioTrack.currentListeners, audioTrack.uniqueListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners,
                    audioTrack.peakListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners,
                    audioTrack.maxListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate,
                    audioTrack.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item in both branches.
        trackInfoDescription = item.description;
    }

    /**
     * Show track info
     */
    void showTrackInfo(final AudioItem item, final AudioTrack audioTrack)
    {
        // Clearing the task and item first marks the fetch as finished. onSaveInstanceState then
        // no longer saves it as pending, and the cancel listener has nothing left to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // Listeners may call this from a background task, so the dialog work is posted to the
            // main thread handler.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setTrackInfoFields(item, audioTrack);
                    // Order matters here. The fields and showingTrackInfo must be set before
                    // showDialog, because onPrepareDialog fills the view only while
                    // showingTrackInfo is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_SHOW_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update shuffle indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            // SHUFFLE keeps the current icon and tints it active. SEQUENTIAL and any other mode
            // restore the shuffle icon with the inactive tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Set shuffle mode
     * @param shuffleMode the shuffle mode
     * @param toastMessage a Toast message to show to the user; if null or empty do not show a Toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Applies the mode to the activity list and then to the service list, updates the
        // indicator and persists the mode. Shuffling reorders a list in place.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service copy is shuffled again only when playlist is null or hasSameOrder reports a
        // different order from the activity list.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Saved as the enum name under PLAYLIST_MODE in the shared AudioActivity preferences,
        // which getShuffleMode reads back with valueOf. commit writes synchronously, before the
        // next read.
        SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Update repeat indicator
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain
            // repeat icon and differ only in tint.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Set repeat mode
     * @param repeatMode the repeat mode
     * @param toastMessage a Toast message to show to the user; if null or empty do not show a Toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service gets the mode through its setter and the activity list through its field, so
        // both follow the change even when they are different instances.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        // Saved as the enum name under REPEAT_MODE, the key getRepeatMode reads.
        SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Show confirm dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons report to okClickListener, which must switch on the button id. Back or an
        // outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Update controls
     */
    private void updateControls(boolean playing)
    {
        // A playing flag counts only when the service holds this screen's playlist, so playback
        // from another screen never shows the pause button here. Exactly one of play and pause is
        // visible once both views are found.
        playing = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the cached file of a track exists
     */
    private boolean hasCacheFile(String uri)
    {
        // False without a cache service or a URI. Otherwise it checks whether the file at the
        // cache service's path for the URI exists on disk.
        boolean result = false;

        if (cacheService != null && uri != null && uri.length() > 0)
        {
            String filePath = cacheService.getFilePath(uri);
            File file = new File(filePath);

            if (file.exists())
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks whether the URL differs from the last one that returned bad HTML
     */
    private boolean isDifferentHtml(String url)
    {
        // True for any non-null URL while lastBadHtml is null. False for a null URL or one equal
        // to lastBadHtml, which makes onPrepareDialog skip the remote lookup and show empty info.
        boolean result = false;

        if (url != null && !url.equals(lastBadHtml))
        {
            result = true;
        }

        return result;
    }

    /**
     * First step of the sound flow when the app may not change system settings. After confirmation
     * it opens the system write-settings screen for this package, and onActivityResult continues
     * with the storage step.
     */
    private void requestSettingsPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingPosition = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan"));
                                // The result returns to onActivityResult under
                                // REQUEST_WRITE_SETTINGS_PERM; pendingType and pendingPosition
                                // carry the action across.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERM);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Below API 23 the WRITE_SETTINGS permission is granted at install time, so only newer
        // versions ask Settings.System.canWrite.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Apply playlist
     */
    private void applyPlaylist(Playlist playlist)
    {
        // Reconciles a newly loaded list with the service. Callers have already stored the list in
        // this.playlist, so the first test compares the service list with the new one. If the
        // service holds a different playlist, the method returns without touching it. Otherwise
        // the service's current track is carried over before the list is handed to the service.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                if (!servicePlaylist.isEqualTo((Object)this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // The service's own index is trusted only if the item at that index is the one
                    // the service is actually playing. Otherwise the playing item is searched for
                    // in the new list, first by item and then by URI. Example: the service plays
                    // item 3 and the new list has one track inserted at the front, so indexOf
                    // returns 4.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            currentIndex = playlist.indexOf(item);

                            if (currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state, so later saves record it.
                playlist.playerState = audioService.getState();
            }

            // This is also reached when the service had no list, which simply hands it the new
            // one.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply theme
     */
    private void applyTheme(int color)
    {
        // -1 means no color was given, so the active color comes from the text color of the
        // toolbar theme. The inactive color is then derived from it when that theme exists;
        // otherwise it equals the active color.
        int attr;

        if (color == -1)
        {
            attr = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            if (attr != 0)
            {
                activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, attr));
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;

        attr = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

        if (attr != 0)
        {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, attr), activeColor);
        }

        // Playback buttons and texts get the active tint. Shuffle and repeat start inactive, and
        // updateShuffleIndicator and updateRepeatIndicator later apply the active tint when their
        // mode is on.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        img = (ImageView)findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Set as ringtone/notification sound
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // Checks run in this order: external storage mounted, a playlist present, a valid item,
        // not a live stream, and for ringtones a device with telephony. Each failure shows a toast
        // naming the cause.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isMobileNetwork() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service does the work, and its RINGTONE_SET or ERROR broadcast
                        // reaches SetRingtoneReceiver. The playlist folder is sent along with the
                        // item and type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Is mobile network?
     */
    private boolean isMobileNetwork()
    {
        // Reports whether the device has a phone radio (phone type other than NONE), not which
        // network is active; without a TelephonyManager it answers true.
        boolean mobile = false;
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (mgr != null)
        {
            mobile = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
            mobile = true;
        }

        return mobile;
    }

    /**
     * Set time total text
     */
    private void setTimeTotal(String text)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotal != null)
        {
            timeTotal.setText(text);
        }
    }

    /**
     * Play track
     */
    private void playTrack(int index)
    {
        // Sets the list's current index, reads the item through the adapter, hands the list to the
        // service and starts it with the play action and TRACK_INDEX. It needs recyclerView from
        // onCreate, and without a connected service nothing is sent.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio257534.this, audioService
                    .getClass());
            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the now-playing text again.
            trackTitle = null;

            // If the service is not bound yet, bind with the same intent; onServiceConnected will
            // then refresh the seek bar.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Set time current text
     */
    private void setTimeCurrent(String text)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrent != null)
        {
            timeCurrent.setText(text);
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the readable name of a ringtone type
     */
    private String getTypeName(int soundType)
    {
        String typename;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typename = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typename = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typename = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                // Only the three RingtoneManager types are accepted; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return typename;
    }

    /**
     * Set track title text
     */
    private void setTrackTitle(String text)
    {
        // Stored even when the view is missing, so the text survives into onSaveInstanceState.
        statusText = text;

        if (trackTitle == null)
        {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitle != null)
        {
            trackTitle.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // Start intent for PlaylistManager to expand/save list
        Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio257534_PlaylistManager.class);
        // The manager receives an empty list carrying this screen's id, modes and class name
        // through the static setPlaylist, and fills it from the four resource arrays. The id
        // matches the one used when onCreate builds the list in place.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio257534/playlist_738428_647135_257534";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio257534_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio257534_track_files);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio257534_track_titles);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio257534_track_descriptions);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio257534_track_types);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
                "Audio257534_playlist.json");
        // The expanded list is written to the same JSON file that loadPlaylist reads, so a later
        // start can load it instead of expanding again.
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // Progress shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    private void refreshList()
    {
        if (this.recyclerView != null)
        {
            // The adapter is created once, with this activity as context and as both listeners;
            // later calls only swap its playlist.
            if (this.recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio257534));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                // Restores the first visible row saved by savePosition, or 0 when nothing was
                // saved.
                int listIndex = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingPlay && this.playlist != null && this.audioService != null)
            {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Parsed as stopped OR (paused AND another playlist), so a pause on this same
                // playlist is not overridden by a fresh start.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }

                this.pendingPlay = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the persisted mode first. getString falls back to OFF, so the later fallbacks run
        // only when no preferences object is returned. A stored name that is not a RepeatMode
        // constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the stored
        // default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePosition()
    {
        if (this.layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and is saved as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            // getPreferences returns this activity's private file, separate from the shared
            // AudioActivity file that holds the modes; refreshList reads listIndex back from it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEdit = prefs.edit();

                if (prefsEdit != null)
                {
                    prefsEdit.putInt("listIndex", firstVisible);

                    if (this.playlist != null)
                    {
                        prefsEdit.putString("playerState", this.playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEdit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds the same playlist, whatever its playback state; callers
        // add isPlaying checks themselves.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stops blinking and shows the current time
     */
    private void stopBlinking()
    {
        // This needs timeCurrent, so the timer keeps running if the time view was never looked up.
        // On stop, the time is left visible whatever phase the blink was in.
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * BlinkTimer drives the runnable above, so the time toggles until stopBlinking.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void showRefreshAction()
    {
        // Expanding the action view shows the progress. If the menu is not built yet,
        // startProgress lets onCreateOptionsMenu do it later.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else
        {
            startProgress = true;
        }
    }

    /**
     * Also clears startProgress, so a menu built later does not restart the progress.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgress = false;
    }

    /**
     * Used on Stopped: it rewinds the bar to 0 and shows 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeCurrent("0:00");
    }

    private void updateSeekBar()
    {
        // Looked up every time, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service holds this playlist; during another
            // screen's playback it is disabled.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // Max is the track duration, so progress and seek values use the same units as
                    // the service's position.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitle == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTimeTotal(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second polling loop while playing; progressUpdater keeps
                        // reposting itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only if the service still plays this playlist;
                        // the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updateControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistState()
    {
        // The list travels to the manager through the static setPlaylist, not through the intent.
        // The manager writes it to the JSON file and answers with PLAYLIST_SAVED.
        Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.action.SAVE",
                null, this, Audio257534_PlaylistManager.class);
        intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
                "Audio257534_playlist.json");
        Audio257534_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets both indicators from the persisted modes, not from the playlist fields.
     */
    private void updateModes()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // Negative indices from the adapter are ignored.
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        // Items use the track index as their item id, which onContextItemSelected reads back. An
        // invalid index builds no menu.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, the same check that
            // setAsSound makes again.
            if (ringtoneEnabled && isMobileNetwork())
            {
                menu.add(RINGTONE_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(NOTIFICATION_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(ALARM_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(SHARE_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio257534_activity_title);

        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return (activityHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (enabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the write-settings screen. resultCode is not used; the permission itself is
        // checked again.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERM)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                {
                    // Granted, so continue with the storage step using the stored action.
                    requestWritePermission(pendingType, pendingPosition);
                }
            }
            else
            {
                // Denied, so the sound action is dropped.
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play restarts the service on this playlist at its current index, or at 0 without
                // a list. PLAYER_TYPE 0 matches the value onStart binds with.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio257534.this, audioService.getClass());
                    intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Audio257534.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio257534.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // If the service plays this list, it moves between tracks itself. Otherwise only
                // the current track of the local list moves, and the rows are redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio257534.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio257534.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode())
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean success = true;
        // The item id is the track index set in onCreateTrackMenu. -1 marks an item this screen
        // did not add, and it goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                case RINGTONE_MENU_GROUP_ID:
                {
                    if (ringtoneEnabled)
                    {
                        // If system settings can be written, go straight to the storage permission
                        // step. Otherwise the settings screen comes first, and onActivityResult
                        // resumes the flow.
                        if (canWriteSettings())
                        {
                            requestWritePermission(REQUEST_STORAGE_PERM_FOR_RINGTONE, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(REQUEST_STORAGE_PERM_FOR_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case NOTIFICATION_MENU_GROUP_ID:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermission(REQUEST_STORAGE_PERM_FOR_NOTIFICATION, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(REQUEST_STORAGE_PERM_FOR_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }
                case ALARM_MENU_GROUP_ID:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermission(REQUEST_STORAGE_PERM_FOR_ALARM, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(REQUEST_STORAGE_PERM_FOR_ALARM, trackIndex);
                        }
                    }
                    break;
                }
                case SHARE_MENU_GROUP_ID:
                {
                    if (shareEnabled)
                    {
                        // Share builds its text with formatListeningTo; the app name line is used
                        // when that text is empty.
                        Intent intent = null;

                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                String listeningTo = formatListeningTo(audioItem);

                                if (listeningTo.length() == 0)
                                {
                                    listeningTo = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                        .LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                case TRACK_INFO_MENU_GROUP_ID:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog for the
                            // progress dialog reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }
                case SET_FOCUS_MENU_GROUP_ID:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        // Only cacheable, non-live items are downloaded. With a bound cache
                        // service the call is direct. Otherwise a DOWNLOAD intent with the URI is
                        // started, and its AUTOPLAY extra mirrors the last download argument: true
                        // here, false in the next case.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }
                case SET_CACHE_MENU_GROUP_ID:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case UNSET_CACHE_MENU_GROUP_ID:
                {
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }
                case START_PLAYBACK_MENU_GROUP_ID:
                {
                    // Both playback groups call playTrack for the selected track.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case STOP_PLAYBACK_MENU_GROUP_ID:
                {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case UNSET_FOCUS_MENU_GROUP_ID:
                {
                    // Pauses only when the selected track is the current one in the playlist the
                    // service holds; other tracks are left alone.
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex));

                        if (playing)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio257534.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case DEL_CACHE_MENU_GROUP_ID:
                {
                    // Same check as above, but it stops playback of the selected track instead of
                    // pausing it.
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex));

                        if (playing)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio257534.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case CLEAR_QUEUE_MENU_GROUP_ID:
                {
                    // Resets the stored progress of the track to 0 and also rewinds the service
                    // when it is the current track; the rows are redrawn only if something
                    // changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex));

                        if (playing)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (this.cacheService != null)
                            {
                                this.cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }

                            changed = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case DEL_CACHE_ITEM_MENU_GROUP_ID:
                {
                    // Deletes the cached copy, directly or through a DELETE intent when the cache
                    // service is not bound.
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                default:
                {
                    success = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    /**
     * Wires the controls and restores dialog and progress state. It then either asks the playlist
     * manager for the list or builds it from resources. The service itself is bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio257534_activity_title);

        // The controls are inflated from a stub; NO_ID lets the inflated view keep the id from its
        // own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The rows do not change the list's size, which lets RecyclerView skip layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        // Restores what onSaveInstanceState stored, key for key.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item and an open info dialog both count as track info in progress.
            gettingTrackInfo = (trackInfoItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        pendingPlay = false;

        // While the manager is busy it will broadcast its result, so no new request is made.
        if (!Audio257534_PlaylistManager.isBusy(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio257534_track_types,
                    R.array.Audio257534_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Normally a saved playlist is reused if it is younger than 86400000 ms (24
                // hours); 0 is passed while track info is pending or showing.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Lists that need no expansion are built in place from the four resource arrays
                // with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio257534/playlist_738428_647135_257534";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio257534_track_files,
                        R.array.Audio257534_track_titles, R.array.Audio257534_track_descriptions,
                        R.array.Audio257534_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start with a busy manager, expandability is computed here because there
            // is no saved state to restore it from.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio257534_track_types, R.array.Audio257534_track_files);
            }

            if (Audio257534_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply others later.
        applyTheme(-1);
    }

    /**
     * Creates each managed dialog once; the content is filled by onPrepareDialog on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_ID_SHOW_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Dismissing either way ends the showing state, so recreation does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the dialog, so a
                // later showDialog builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the toolbar as an icon; otherwise it
        // is removed.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable playlists, and a progress request made before the menu
        // existed is started now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running fetch would call back into this finished activity, so it is cancelled.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handled items set success. Unhandled ones go on to the superclass, and so do the two shuffle
     * items, which leave success false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }

            case R.id.refresh:
            {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                success = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }

                break;
            }

            case R.id.share:
            {
                String listeningTo = "";

                // With a prepared service, the share text follows what is actually playing,
                // skipping the no_track placeholder, and adds the URI for remote items. Otherwise
                // the current item of the local list is used.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    listeningTo = formatListeningTo(this.playlist.getCurrentItem());
                }

                // Fallback, so the share text is never empty.
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                success = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio257534.this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            }

            default:
            {
                success = false;
            }
        }

        if (!success)
        {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the visible row and the player state each time the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch when the progress
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_ID_SHOW_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // An empty title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, an underline and a text, and all three are
                    // hidden together when the value is empty.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling waits for the next layout pass, because the new text
                                // has no height yet; it restores the offset saved before
                                // recreation.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                // The progress dialog starts the fetch: live streams get a remote metadata
                // download, assets an asset loader, and other files a local metadata task. Each
                // result reaches showTrackInfo.
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A URL matching lastBadHtml is not fetched again, and empty info is shown
                        // at once.
                        if (isDifferentHtml(item.uri))
                        {
                            trackInfoItem = item;
                            Audio257534$16 metadataListener = new Audio257534$16(this, item);
                            Downloader metaTask = new Downloader(metadataListener);
                            trackInfoTask = metaTask;
                            metaTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, AudioTrack.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        Audio257534$17 listener = new Audio257534$17(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoLoader trackInfoLoader = new AssetInfoLoader(listener);
                            trackInfoTask = trackInfoLoader;

                            try
                            {
                                String uri = item.uri;
                                String filesDir = playlist.folder;
                                // The asset path is the playlist folder plus the URI, or the URI
                                // alone when the folder is null or empty. Example: folder tracks
                                // and URI a.mp3 give tracks/a.mp3.
                                String path = (filesDir != null && !"".equals(filesDir) ? filesDir + "/" + uri : uri);

                                trackInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // The asset could not be opened, so the fetch state is cleared and
                                // the error toast is posted; the toast runnable also removes the
                                // progress dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new TrackInfoErrorRunnable());
                                }
                            }
                        }
                        else
                        {
                            LocalMetadataTask metaTask = new LocalMetadataTask(listener);
                            trackInfoTask = metaTask;
                            metaTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no item to fetch, the same error path runs.
                    handler.post(new TrackInfoErrorRunnable());
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, checks the submenu entries that match the saved shuffle and
        // repeat modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemID;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuItemID = R.id.shuffle_mode_off;
                }
                else
                {
                    menuItemID = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(menuItemID);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int menuItemID;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        menuItemID = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        menuItemID = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem item = subMenu.findItem(menuItemID);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_STORAGE_PERM_FOR_RINGTONE:
            {
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_STORAGE_PERM_FOR_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_STORAGE_PERM_FOR_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending state is cleared for every request code, whether granted or not.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Restart activity
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are re-read. An EXPANDED status expands again, and a SAVED one
        // loads the saved file if it is younger than 24 hours.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio257534_PlaylistManager.getSavedStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending fetch is saved; on restore, its presence makes onCreate treat track info
        // as in progress.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view, so the restored dialog opens
        // where it was left.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service and registers the three receivers; onStop undoes each of these.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action intent is used only for the bind; BIND_AUTO_CREATE creates the service
        // if needed.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START",
                    null, Audio257534.this, AudioService.class);
            intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a listener for audio service changes
        if (serviceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set up a listener for playlist changes
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refresh immediately, because audioService may still point at the service from an earlier
        // bind.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Writes the playlist back unless the manager is still saving or expanding it.
        if (playlistExpandable && !Audio257534_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding clears both flags, so onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop the cached views so they are looked up fresh after a restart, and stop the refresh
        // progress.
        trackTitle = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 means no primary color was found, so the controls keep their background.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles ringtone service events
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager events
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service list with the
                // old activity list; it is also true when the service has no list yet.
                boolean playlistsMatch =
                        (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio257534_PlaylistManager.getPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    // Persisted modes win over those stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    updateModes();
                    // The loaded list is written back straight away with the current modes.
                    savePlaylistState();

                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no usable saved playlist, so build it from the resources, which also
                // saves it.
                expandPlaylist();
            }
            else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistsMatch =
                        (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio257534_PlaylistManager.getPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModes();

                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Expansion is over either way, so the progress stops.
                hideRefreshAction();
            }
            else if (!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio257534.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only error broadcasts reach this branch. The STATUS extra is expected to name a
                // PlaylistStatus constant, and only ERROR_EXPANDING stops the progress.
                String statusName = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles cache service events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles audio service events
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist are ignored.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE");
                    intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; every handled state
                    // redraws the rows afterwards.
                    switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing shows the pause button and resets the bar for the new
                            // track.
                            updateControls(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        }
                        case Stopped:
                        {
                            resetProgress();
                            updateControls(false);
                            stopBlinking();
                            // A stopped track clears the title unless the title already shows the
                            // no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing:
                        {
                            // Playing refreshes the bar and restarts the progress loop.
                            updateSeekBar();
                            updateControls(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            updateControls(false);
                            startBlinking();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // Position updates pushed by the service move the bar between polls; the
                        // position is 0 if the extra is missing.
                        int seekPosition = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no_track placeholder. After a stop, new text is blanked
                    // unless the placeholder is showing.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if (!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR".equals(action))
                {
                    // Error broadcasts put their message in the title; TRACK_CHANGED has no effect
                    // here.
                    String errorMessage = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Task to load and set proper cache status indicators in entire playlist.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Audio257534 activity;

        /**
         * Walks the playlist once, correcting cache flags and states against the disk and the
         * service, and returns whether anything changed. isCancelled is checked before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item and samePlaylist is false, so no entry is marked as playing.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = AudioItem.areSame(item, currentItem);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheInfo = activity.cacheService.getItem(uri);

                                // An entry marked cached while caching is off or its file is gone
                                // has the flag cleared.
                                if (cacheInfo.cached && !(cachingEnabled && activity.hasCacheFile(uri)))
                                {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState currentState = cacheInfo.state;

                                // Queued items are downloaded when auto download is on and the
                                // item is cacheable and not live.
                                if (queueEnabled && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrentItem))
                                {
                                    // An entry still marked playing or streaming that is not the
                                    // current track is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (samePlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flags are checked.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).cached
                                    && !(cachingEnabled && activity.hasCacheFile(uri)))
                            {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed, so the untyped AsyncTask can hand it to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread; the rows are redrawn only when the pass changed something and
            // was not cancelled.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
