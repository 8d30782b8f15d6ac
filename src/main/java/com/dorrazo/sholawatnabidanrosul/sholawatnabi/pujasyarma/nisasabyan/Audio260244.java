/*
 * Shows a list of audio tracks and drives a separately bound playback service, mirroring its state
 * in a control bar with seek bar, time labels, play/pause and shuffle/repeat indicators. A
 * playlist is built straight from resource arrays, or for expandable playlists requested from
 * Audio260244_PlaylistManager, which answers by broadcast and hands the result over through its
 * static store. onStart binds the player service and registers the broadcast receivers, and onStop
 * undoes both, so every service-driven screen update happens only between those two calls. User
 * actions become intents sent to the player or cache service, and shuffle and repeat choices are
 * kept in shared preferences. Context menu actions for ringtones and similar sounds go through a
 * chain: write-settings permission, then storage permission, then SetRingtoneService; track info
 * is fetched by background tasks and shown through a progress dialog followed by an info dialog.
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

import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.CacheItem.CacheState;
import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Playlist.AdvanceReason;
import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Playlist.PlaylistExpander;
import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Playlist.PlaylistSource;
import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Playlist.RepeatMode;
import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's track-select and
 * track-menu listener, so PlaylistAdapter calls back into onTrackSelected and onCreateTrackMenu.
 */
public class Audio260244
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Constants

	private static final String    PREFS_NAME = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity";

	/**
	 * Request codes passed to ActivityCompat.requestPermissions and kept in pendingPermRequest.
	 * onContextItemSelected passes the literals 1, 2 and 3 for its menu groups, which line up with
	 * these values, so changing them breaks the ringtone, notification and alarm paths.
	 */
	private static final int       PERMISSION_REQUEST_FILES_RINGTONE = 1;
	private static final int       PERMISSION_REQUEST_FILES_NOTIFICATION = 2;
	private static final int       PERMISSION_REQUEST_FILES_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestSettingsPermission;
	 * onActivityResult matches on it to continue the permission chain.
	 */
	private static final int       PERMISSION_REQUEST_SETTINGS = 50;

	/**
	 * Ids used with showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
	 * the dialog for each id.
	 */
	private static final int       TRACK_INFO_DIALOG_ID = 2;
	private static final int       PROGRESS_DIALOG_ID = 3;

	/**
	 * Keys in the PREFS_NAME preferences file, holding the enum names of the shuffle and repeat
	 * modes, which getShuffleMode and getRepeatMode parse with valueOf.
	 */
	private static final String    PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String    PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's own getPreferences file, written by savePlaylistState; only the list
	 * index is read back, by refreshListAdapter to restore the scroll position.
	 */
	private static final String    PREF_PLAYER_STATE = "playerState";
	private static final String    PREF_CURRENT_TRACK = "currentTrack";
	private static final String    PREF_LIST_INDEX = "listIndex";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate to rebuild track info
	 * and refresh-spinner state after recreation.
	 */
	private static final String    SAVED_LAST_HTML = "LastBad7Html";
	private static final String    SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String    SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String    SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String    SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String    SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String    SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String    SAVED_TRACK_INFO_DESC = "TrackInfoDescription";
	private static final String    SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String    SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String    SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String    SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String    SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String    SAVED_STATUS_TEXT = "StatusText";

	/**
	 * Period of the paused-time blink and also the polling delay of progressUpdater, so the seek
	 * bar moves once per this interval while playing.
	 */
	private static final int       BLINK_TIME_MILLISECS = 1000;

	private static boolean         firstInstance = true;



	////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Types

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Only acts while the service's playlist is the same playlist as this activity's; broadcasts
	 * about any other playlist are ignored, so the controls never show another screen's playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE");
					// player type is not used
					intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws if the extra is missing or names no constant, so the
					// service must always send a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Stopped:
						// onStop clears seekBar, so a stop broadcast arriving after a restart
						// finds the view again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Keeps the "no track" message in place and only blanks a real track title
						// when playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// While preparing, the pause button is already shown and the position is reset
					// so the old track's time does not linger.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Playing:
						// updateSeekBar also reposts progressUpdater, which is what keeps the
						// position moving while playing.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// The paused state is signalled by blinking the current-time label; the
						// other states stop the blinker and force the label visible so it is not
						// left hidden mid-blink.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Rows show per-track playback state, so every state change redraws the whole
					// list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position arrives in the same units as the seek bar maximum, which
						// updateSeekBar sets from getDuration.
						int value = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(value);
						setTimeCurrent(TimeFormat.format(value));
					}
				} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the "no track" string; a non-empty text is blanked
					// while the service is stopped unless the title already reads "no track", so a
					// stopped player shows no stale title.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR".equals(action)) {
					// Errors reuse the title line; a missing message leaves the current title
					// alone.
					String text = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives the playlist manager's results; the loaded or expanded playlist itself is fetched
	 * from the manager's static store, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service only gets the new list if it
				// had none or was playing the same playlist as the old one, so playback of a
				// different screen's list is not replaced.
				boolean shouldSetServicePlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						shouldSetServicePlaylist = true;
					}
				}
				// Modes are read from preferences first so the loaded playlist takes the user's
				// saved shuffle and repeat choices over whatever it was stored with.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist store = Audio260244_PlaylistManager.getStore();
				if (store != null) {
					playlist = store;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current track and player state into the new list
					// before it is shown.
					updateServicePlaylist(playlist);
					refreshListAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded list is saved back through the manager, whereas the expand
					// path asks the manager to save on its own via SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (shouldSetServicePlaylist) {
						// audioService is non-null here because shouldSetServicePlaylist can only
						// become true when it is.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
					// After a load, a paused service still needs the blinking time label.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so the list is rebuilt by expanding from the
				// resource arrays.
				expandPlaylist();

			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldSetServicePlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						shouldSetServicePlaylist = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist store = Audio260244_PlaylistManager.getStore();
				if (store != null) {
					playlist = store;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshListAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (shouldSetServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Stops the refresh spinner even when the store came back empty.
				hideRefreshAction();

			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");
				if (s != null) {
					// Only ERROR_EXPANDING has a reaction: it stops the refresh spinner so it does
					// not spin forever.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	/**
	 * Shared by all instances; only used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * Background pass that reconciles the cache service's per-URL entries with files on disk and
	 * with what the player is doing, then redraws the list if anything changed. activity must be
	 * assigned before execute, since doInBackground dereferences it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio260244          activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object ...params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// With caching disabled keep is false, so every entry still marked cached is
				// cleared whether or not its file exists.
				boolean keep = CacheSettings.isCacheEnabled();
				boolean resume = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, samePlaylist is false and decides
					// the checks below on its own, so no item here is treated as current.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					for (int i = 0, n = activity.playlist.size(); i < n; i++) {
						// cancel(true) from onStop is noticed here, ending the loop between items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameItem = AudioItem.areSame(item, currentItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean exists = (keep && activity.cachedFileExists(url));
									if (!exists) {
										activity.audioCacheService.setCached(url, false);
										changed = true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued downloads are resumed only when auto-download is on, and
								// only for remote, non-live items.
								if (resume && state == CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is no
									// longer the current one is reset to STOPPED.
									if (!samePlaylist || !sameItem) {
										activity.audioCacheService.setStatus(url, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's cache state is set from the live player:
							// STREAMING or PLAYING while playing, PAUSED while paused, unchanged
							// otherwise.
							if (samePlaylist && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player service only the cached-file check runs.
					for (int i = 0, n = activity.playlist.size(); i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean exists = (keep && activity.cachedFileExists(url));
									if (!exists) {
										activity.audioCacheService.setCached(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			// Boxed so onPostExecute can unwrap it.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			// A cancelled task never touches the list; an unchanged result skips the redraw.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}



	////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Variables

	int            appNameResId = -1;
	/**
	 * Toolbar background color from the swatch, also applied to the music controls bar.
	 */
	private int    toolbarColor;
	/**
	 * Mirror of the title text, kept even when the view is missing so it survives recreation and
	 * can be compared with the "no track" string.
	 */
	private String statusText;

	/**
	 * Carry the chosen sound type and track position across the permission dialogs, the settings
	 * screen and the permission callback; -1 means nothing is pending.
	 */
	private int               pendingPermRequest = -1;
	private int               pendingPermMenuItemId = -1;

	private Playlist          playlist;
	private PlayerType        playerType = PlayerType.STREAM;

	private CacheHandle       cacheHandle;

	private Toast             toast = null;

	private AudioService      audioService;
	private AudioCacheService audioCacheService;
	private boolean           cacheBound;
	/**
	 * serviceBound is set once connected; serviceBindRequested stops onStart from binding twice
	 * while a bind is in flight. onStop resets both after unbinding.
	 */
	private boolean           serviceBound = false;
	private boolean           serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Gate the context menu and option entries; all start enabled.
	 */
	private boolean           ringtoneAllowed = true;
	private boolean           notificationAllowed = true;
	private boolean           alarmAllowed = true;
	private boolean           shareAllowed = true;
	private boolean           shareMenuEnabled = true;

	/**
	 * Flashes the current-time label while paused; see the Paused branch of AudioServiceReceiver.
	 */
	private BlinkTimer        blinker;
	/**
	 * Self-rescheduling position poll created in onCreate.
	 */
	private Runnable          progressUpdater;
	private boolean           blinkOn = false;

	/**
	 * Created on the thread that constructs the activity, so posted runnables run there; task
	 * callbacks post their dialog and toast work through it.
	 */
	private final Handler     handler = new Handler();
	
	/**
	 * Both are replaced in onCreate by applyThemeColors: defaultToolbarColor colors active
	 * controls and tintColor the inactive shuffle and repeat indicators.
	 */
	private int defaultToolbarColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	private int rotation = -1;

	/**
	 * Content of the track info dialog, filled by showTrackInfo, read by onPrepareDialog and saved
	 * in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with an item URI by isHtmlChanged; a live stream's info is fetched only when they
	 * differ, and failures or cancels reset it to null so the next request fetches again.
	 */
	volatile String lastHtml;
	/**
	 * Item whose info is being fetched; saved as a parcelable so a recreated activity knows a
	 * fetch was in progress.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private CacheSyncTask cacheSyncTask;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object, so calls go straight to the
			// service instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service already paused when the activity connects needs the blink started here,
			// since no state broadcast will arrive for it.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist replaces the activity's
				// copy, so both share one object and current index; an empty or null one is given
				// the activity's playlist instead. A different non-empty playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh that was waiting for the service starts the first track once bound.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Once bound, the cache service is told which cache file backs this screen.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestCache("Audio260244_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The handle belongs to the bound service and is dropped with it.
			cacheHandle = null;
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////
	// AndromoActivity Overridden Methods

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260244_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
        // fgColor may be -1, which makes applyThemeColors read the color from the theme.
        applyThemeColors(fgColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
		// playerConnection.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START", null, this,
				AudioService.class);
			serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, keeping registrations paired one to one.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Reflects the current service state at once when the activity was already bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding.
		if (playlistExpandable && !Audio260244_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling lets the cache pass stop between items instead of redrawing a stopped screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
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
		// Nulling the cached views makes them be looked up again; a null trackTitleView also makes
		// updateSeekBar reload the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setToolbarTitle(R.string.Audio260244_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 leaves the inflated layout's own id in place, so later lookups
			// of R.id.music_controls find the inflated bar.
			musicControlsStub.setInflatedId(-1);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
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
		// Each tick flips blinkOn and shows or hides the time label, producing the blink while
		// paused.
		this.blinker = new BlinkTimer(new Runnable() {
			public final void run() {
				if (timeCurrentView != null) {
					if (blinkOn) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkOn = (blinkOn ? false : true);
				}
			}
		});
		this.progressUpdater = new Runnable() {
			// Reposts itself only while the service is playing, so the loop ends by itself on
			// pause or stop; a position of -1 is shown as 0:00.
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int value = audioService.getCurrentPosition();
						if (value != -1) {
							seekBar.setProgress(value);
							setTimeCurrent(TimeFormat.format(value));
						} else {
							seekBar.setProgress(value);
							setTimeCurrent("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, BLINK_TIME_MILLISECS);
						}
					}
				}
			}
		};
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Views are looked up in onCreate because onStop nulls some cached references that later
		// code finds again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean gettingInfo;
		// gettingInfo is true when a fetch was running or the info dialog was open; it suppresses
		// the cache age limit below.
		if (state != null) {
			showingTrackInfo = state.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastHtml = state.getString(SAVED_LAST_HTML);
			gettingTrackInfo = (AudioItem) state.getParcelable(SAVED_GETTING_TRACK_INFO);
			gettingInfo = (gettingTrackInfo != null ? true : showingTrackInfo);
			trackInfoTitle = state.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = state.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = state.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = state.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = state.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = state.getString(SAVED_TRACK_INFO_DESC);
			trackInfoScrollY = state.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = state.getString(SAVED_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = state.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = state.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = state.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		} else {
			gettingInfo = false;
		}
		this.refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from its JSON file with a
		// 24-hour limit (24*60*60*1000 = 86,400,000 ms), or with 0 while restoring track info; a
		// fixed playlist is built right away from the resource arrays.
		if (!Audio260244_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio260244_track_types,
				R.array.Audio260244_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = ((!this.showingTrackInfo && !gettingInfo) ? (24 * 60 * 60 * 1000)
					: 0);
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio260244/playlist_738428_647135_260244";
				expander = expander.fromResources(this, R.array.Audio260244_track_files,
					R.array.Audio260244_track_titles, R.array.Audio260244_track_descriptions,
					R.array.Audio260244_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				this.playlist = expander.build();
				refreshListAdapter();
			}
		} else {
			// The manager is already working: only a fresh start recomputes expandability, and the
			// spinner is shown if an expand is running.
			if (state == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio260244_track_types, R.array.Audio260244_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio260244_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// remember the screen rotation
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the info task keeps its callbacks from showing dialogs on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Audio-Specific Methods

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void applyThemeColors(int textColor) {
		// With -1 the active color comes from the toolbar theme's text color, otherwise from the
		// given foreground color; tintColor is then derived as the theme's inactive shade of it.
		if (textColor == -1) {
			int textColorAttr = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (textColorAttr != 0) {
				this.defaultToolbarColor = ThemeAttributes.getTextColor(
					ThemeAttributes.getThemedContext(this, textColorAttr));
			}
		} else {
			this.defaultToolbarColor = textColor;
		}
		this.tintColor = this.defaultToolbarColor;
		int textColorAttr = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (textColorAttr != 0) {
			this.tintColor = ThemeAttributes.getInactiveColor(
				ThemeAttributes.getThemedContext(this, textColorAttr), this.defaultToolbarColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.defaultToolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.defaultToolbarColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start tinted as inactive; updateShuffleIcon and updateRepeatIcon
		// switch them to the full color when a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.defaultToolbarColor);
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// The menu item id carries the track position and the group id the action;
		// onContextItemSelected relies on both. The ringtone entry is offered only on devices with
		// telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
		// returns false.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	private boolean canWriteSettings() {
		boolean allow;
		// Before Android 6.0 writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			allow = true;
		} else {
			allow = Settings.System.canWrite(this);
		}
		return allow;
	}

	private boolean cachedFileExists(String url) {
		// False when the cache service is not bound or the URL is empty, so callers treat such
		// items as not cached.
		return audioCacheService != null && url != null && url.length() > 0
			&& new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Saves the pending request before asking, because the answer returns later through
	 * onActivityResult. Only OK opens the system settings screen for this package; Cancel and
	 * back-out clear the pending request.
	 */
	private void requestSettingsPermission(final int requestCode, final int menuItemId) {
		this.pendingPermRequest = requestCode;
		this.pendingPermMenuItemId = menuItemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan"));
						startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);
						break;
					default:
						pendingPermRequest = -1;
						pendingPermMenuItemId = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermMenuItemId = -1;
			}
		});
	}

	/**
	 * If storage access is missing, either explains first or asks directly; the grant returns in
	 * onRequestPermissionsResult. If already granted, the sound is set at once and the pending
	 * request is cleared.
	 */
	private void requestStoragePermissionFor(int requestCode, int menuItemId) {
		this.pendingPermRequest = requestCode;
		this.pendingPermMenuItemId = menuItemId;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio260244.this,
									new String[] { permission }, pendingPermRequest);
								break;
							default:
								pendingPermRequest = -1;
								pendingPermMenuItemId = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermMenuItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { permission },
					requestCode);
			}
		} else {
			switch (requestCode) {
			case PERMISSION_REQUEST_FILES_RINGTONE:
				setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_FILES_NOTIFICATION:
				setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_FILES_ALARM:
				setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermRequest = -1;
			pendingPermMenuItemId = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen, a granted write permission continues to the storage
		// step with the saved request; a refusal drops it.
		if (requestCode == PERMISSION_REQUEST_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermMenuItemId != -1) {
					requestStoragePermissionFor(pendingPermRequest, pendingPermMenuItemId);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermMenuItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_FILES_RINGTONE:
			// One permission is requested at a time, so only the first result is checked.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermMenuItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_FILES_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermMenuItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_FILES_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermMenuItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending state is cleared after every result, granted or not.
		this.pendingPermRequest = -1;
		this.pendingPermMenuItemId = -1;
	}

	private void setAsSound(int menuItemId, int ringtoneType) {
		// Refuses with a toast when external storage is not mounted, no playlist exists, the index
		// is invalid, the item is a live stream, or a ringtone is asked for on a device without
		// telephony; otherwise SetRingtoneService does the work, and its result comes back as a
		// broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(menuItemId) ?
					playlist.getItem(menuItemId) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other type throws, and all callers
	 * here pass one of the three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String s;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return s;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int menuItemId = item.getItemId();
		// The item id is the track position set in onCreateTrackMenu; -1 means none, so the super
		// handler gets the item.
		if (menuItemId != -1) {
			switch (item.getGroupId()) {
			// Sound groups 1 to 3 take the settings-permission detour first when system settings
			// cannot be written, then the storage step.
			case 1:
				if (this.ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(1, menuItemId);
					} else {
						requestSettingsPermission(1, menuItemId);
					}
				}
				handled = true;
				break;
			case 2:
				if (this.notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(2, menuItemId);
					} else {
						requestSettingsPermission(2, menuItemId);
					}
				}
				handled = true;
				break;
			case 3:
				if (this.alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(3, menuItemId);
					} else {
						requestSettingsPermission(3, menuItemId);
					}
				}
				handled = true;
				break;
			// Shares a text description of the chosen track through the system chooser.
			case 4:
				if (this.shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(menuItemId);
						if (selectedItem != null) {
							String title = getListeningText(selectedItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			// Only marks the item and shows the progress dialog; onPrepareDialog starts the actual
			// fetch for gettingTrackInfo.
			case 6:
				// track info
				if (this.playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(menuItemId);
					if (trackInfoItem != null) {
						trackInfoItem.type.isLiveStream();
						gettingTrackInfo = trackInfoItem;
						showDialog(PROGRESS_DIALOG_ID);
					}
				}
				handled = true;
				break;
			// With the cache service bound the download is requested directly; otherwise the same
			// request is sent as an intent that starts the service, with AUTOPLAY true here and
			// false for the cache-only group below.
			case 11:
				// download item
				if (this.playlist != null) {
					AudioItem downloadItem = playlist.getItem(menuItemId);
					if (downloadItem != null) {
						if (downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(downloadItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				handled = true;
				break;
			case 12:
				// cache item
				if (this.playlist != null) {
					AudioItem downloadItem = playlist.getItem(menuItemId);
					if (downloadItem != null) {
						if (downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(downloadItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				// cancel download item
				if (this.playlist != null && audioCacheService != null) {
					AudioItem cancelItem = playlist.getItem(menuItemId);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				handled = true;
				break;
			case 14:
				// play item
				playTrackAt(menuItemId);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15:
				// play item
				playTrackAt(menuItemId);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16:
				// pause item
				if (audioService != null && playlist != null) {
					boolean sameTrack = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(menuItemId)) {
							sameTrack = true;
						}
					}
					if (sameTrack) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 17:
				// stop item
				if (audioService != null && playlist != null) {
					boolean sameTrack = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(menuItemId)) {
							sameTrack = true;
						}
					}
					if (sameTrack) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			// Resets saved progress: the playing current track is also seeked to 0, any other
			// track only has its cached progress zeroed, and nothing happens without a cache
			// service.
			case 18:
				// reset item progress
				if (audioService != null && playlist != null) {
					boolean sameTrack = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(menuItemId)) {
							sameTrack = true;
						}
					}
					boolean updated;
					if (sameTrack) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(playlist.getItemUri(menuItemId), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						this.audioCacheService.setProgress(playlist.getItemUri(menuItemId), 0);
						updated = true;
					} else {
						updated = false;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			// Deletion goes to the bound cache service, or starts it with a delete intent.
			case 19:
				// delete item
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(menuItemId);
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(deleteItem.uri);
						} else {
							Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", deleteItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, adds the URI for remote
	 * items, then wraps it in the listening_to string. Example: title "Song", artist "X", year
	 * "1999", local item gives "Song (X, 1999)". An empty title falls back to the URI alone.
	 */
	private String getListeningText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title == null || title.length() == 0) {
				title = (item.uri != null && item.uri.length() > 0 ? item.uri : "");
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}
		title = getString(R.string.listening_to, title);
		return title;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced onto the toolbar; when sharing is disabled it is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is only kept when the refresh action is wanted; a spinner requested
		// before the menu existed is shown now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set selected shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sm = item.getSubMenu();
			if (sm != null) {
				int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				item = sm.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// set selected repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sm = item.getSubMenu();
			if (sm != null) {
				RepeatMode mode = getRepeatMode();
				int id = 0;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				item = sm.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
		// them.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Uses the service's now-playing text and current URI when prepared, otherwise the
		// activity's current item; an empty result falls back to the app name in the listening_to
		// string.
		case R.id.share:
			{
				String title = "";
				if (audioService != null && audioService.isPrepared()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, title);
					} else {
						title = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else {
					String listeningText = "";
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							listeningText = getListeningText(playlist.getCurrentItem());
						} else {
							listeningText = "";
						}
					}
					title = listeningText;
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio260244.this,
					audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// The scroll position is saved before expanding so the rebuilt list returns to the same
		// place.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
				null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case PROGRESS_DIALOG_ID:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch; the dialog is removed only when a
			// task was running.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(PROGRESS_DIALOG_ID);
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
	 * Null until onCreateOptionsMenu finds the refresh item; showRefreshAction and
	 * hideRefreshAction use it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the spinner was asked for before the menu item existed, so onCreateOptionsMenu
	 * shows it later; also saved across recreation.
	 */
	private boolean    refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean    needRefreshAction;
	boolean showingTrackInfo;
	private boolean    playlistExpandable;
	/**
	 * When true, the first track starts once both the playlist and the service are ready.
	 */
	private boolean    refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean    retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			// Each optional section (artist, album, year, stream status, description) hides its
			// heading, line and text when empty, so the dialog shows only known fields.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text has been laid out;
							// scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			final AudioItem item = this.gettingTrackInfo;
			if (item != null) {
				final String url = item.uri;
				// Live streams fetch station info only when the URL differs from lastHtml;
				// otherwise the dialog opens with an empty track, showing just title and
				// description.
				if (item.type.isLiveStream()) {
					if (isHtmlChanged(item.uri)) {
						this.gettingTrackInfo = item;
						Downloader downloader = new Downloader(new Downloader.AudioLoadListener() {
							public final void onAudioLoaded(AudioTrack result) {
								AudioTrack track = result;
								showTrackInfo(item, track);
							}
							// On failure lastHtml is cleared so a retry fetches again; the toast
							// is posted to the main thread.
							public final void onLoadError(String failedUrl, int errorType) {
								lastHtml = null;
								removeDialog(PROGRESS_DIALOG_ID);
								if (handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											Toast.makeText(Audio260244.this,
												getString(R.string.shoutcast_download_error),
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
							public final void onCancelled() {
								lastHtml = null;
								trackInfoTask = null;
								gettingTrackInfo = null;
							}
						});
						trackInfoTask = downloader;
						downloader.execute(new String[] { url });
					} else {
						showTrackInfo(item, AudioTrack.empty());
					}
				} else {
					this.gettingTrackInfo = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						public final void onTrackInfo(AudioTrack result) {
							showTrackInfo(item, result);
						}
						public final void onFailed(Exception e) {
							lastHtml = null;
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(PROGRESS_DIALOG_ID);
										Toast.makeText(Audio260244.this,
											getString(R.string.metadata_download_error),
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
						public final void onCancelled() {
							lastHtml = null;
							trackInfoTask = null;
							gettingTrackInfo = null;
						}
					};
					// Bundled assets are opened by path, prefixed with the playlist folder when
					// one is set, and read by AssetInfoLoader; other URIs go to LocalMetadataTask.
					if (item.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(new Audio260244$17(this, item));
						trackInfoTask = assetLoader;
						try {
							String assetFile = item.uri;
							String assetFolder = this.playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFile = assetFolder + "/" + assetFile;
							}
							assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(PROGRESS_DIALOG_ID);
										Toast.makeText(Audio260244.this,
											getString(R.string.metadata_download_error),
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						LocalMetadataTask localTask = new LocalMetadataTask(new Audio260244$17(this, item));
						trackInfoTask = localTask;
						localTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// A progress dialog with no item to fetch closes itself with a toast.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(PROGRESS_DIALOG_ID);
							Toast.makeText(Audio260244.this,
								getString(R.string.no_track_selected),
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position every time the activity leaves the foreground.
		savePlaylistState();
		this.retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(SAVED_LAST_HTML, lastHtml);
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is only captured while the info dialog is open; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && this.trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESC, trackInfoDescription);
		outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	private boolean isHtmlChanged(String url) {
		// False for a null URL, so a missing URL never triggers a fetch.
		return (url != null && !url.equals(this.lastHtml));
	}

	private View trackInfoView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar     seekBar;
	private TextView    timeCurrentView;
	private TextView    timeTotalView;
	private TextView    trackTitleView;

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service's playlist is the same playlist as this one; most UI updates
		// are gated on it.
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	void showTrackInfo(final AudioItem item, final AudioTrack result) {
		// Task fields are cleared at once, while all dialog work is posted to the main thread
		// because the callers may be task callbacks.
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					String nl = System.getProperty("line.separator");
					// A null or empty result shows the item title only; otherwise a non-empty song
					// title is appended after a blank line.
					if (result == null || result == AudioTrack.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// status != 0 counts as online. The listener section has five lines:
						// status, current/total, peak, max and bitrate.
						String status = (result.status != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline));
						trackInfoShoutcast = status + nl +
							getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners,
								result.peakListeners) + nl +
							getString(R.string.metadata_max_listeners,
								result.maxListeners) + nl +
							getString(R.string.metadata_bitrate,
								result.bitrate);
					}
					// Artist, album and year are cleared so onPrepareDialog hides those sections;
					// scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isHtmlChanged(item.uri);
				}
			});
		}
	}

	private void updateServicePlaylist(Playlist store) {
		// When the service plays another playlist that is not the incoming store either, it is
		// left untouched. Otherwise the current track index is carried into the store: kept if the
		// service's index still points at its current item, else found in the store by item and
		// then by URI, and applied only if valid.
		if (audioService != null && store != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(store)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = store.indexOf(item);
							if (index == -1) {
								index = store.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (store.isValidIndex(index)) {
						store.setCurrentIndex(index);
					}
				}
				// The store takes the service's playback state so later saves record what the
				// player is doing.
				store.playerState = audioService.getState();
			}
			audioService.setPlaylist(store);
			audioService.resumePosition = 0;
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// When both buttons exist exactly one is visible; pause shows only while playing this
		// screen's playlist.
		boolean playingCurrentPlaylist = false;
		if (playing && isPlayingCurrentPlaylist()) {
			playingCurrentPlaylist = true;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			int visibility = (playingCurrentPlaylist ? View.GONE : View.VISIBLE);
			this.playButton.setVisibility(visibility);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			int visibility = (playingCurrentPlaylist ? View.VISIBLE : View.GONE);
			this.pauseButton.setVisibility(visibility);
		}
	}

	private void refreshListAdapter() {
		if (recyclerView != null) {
			// The adapter is created once with this activity as context and both listeners; later
			// calls only swap in the new playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio260244));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Restores the list to the position saved by savePlaylistState, 0 if none.
				int index = prefs.getInt(PREF_LIST_INDEX, 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				// A pending refresh autoplays track 0 if the service is stopped, or paused on a
				// different playlist; a paused track of this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Needs both the adapter item at the position and a service instance; otherwise only the
	 * current index changes. Clearing trackTitleView makes updateSeekBar reload the title, and an
	 * unbound service is bound with the same play intent.
	 */
	private void playTrackAt(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio260244.this,
				audioService.getClass());
			intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private RepeatMode getRepeatMode() {
		// Preferences default to OFF and valueOf never returns null, so the fallbacks below run
		// only when preferences are unavailable; an unknown stored name throws.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = (RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name())));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = (Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name())));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (imageButton != null) {
			// Shuffle on keeps the drawable and uses the full color; off uses the tinted inactive
			// color.
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = ((ImageView) findViewById(R.id.indicator_repeat));
		if (imageView != null) {
			// OFF is tinted; ONE_TRACK switches to the repeat-one drawable; both ON modes use the
			// full color.
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toast_message) {
		Playlist playerPlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Both the activity's and the service's playlists are updated; the service's copy is
			// reshuffled only when its order differs from ours, so a shared playlist object is not
			// shuffled twice.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !playerPlaylist.hasSameOrder(playlist);
				}
				if (shuffle) {
					playerPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value right away.
				editor.commit();
			}
		}
		if (toast_message != null && toast_message.length() > 0) {
			showToast(toast_message);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toast_message) {
		// The service, the activity's playlist, the indicator and preferences are all updated so
		// every reader of the mode agrees.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toast_message != null && toast_message.length() > 0) {
			showToast(toast_message);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the title survives recreation.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void setTimeTotal(String text) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(text);
		}
	}

	private void setTimeCurrent(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, for example an empty list, is saved as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateSeekBar() {
		// The view is always looked up again because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; the maximum and
			// labels come from the service once prepared, and a -1 position or duration reads
			// 0:00.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int value = audioService.getCurrentPosition();
					if (value != -1) {
						seekBar.setProgress(value);
						setTimeCurrent(TimeFormat.format(value));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					value = audioService.getDuration();
					if (value != -1) {
						setTimeTotal(TimeFormat.format(value));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, BLINK_TIME_MILLISECS);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Replaced on each call; user drags seek the service only while it plays this
				// playlist, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager loads the JSON file if it is younger than maxAgeMillis and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; 0 appears to request a file of any age.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.action.LOAD", null,
			Audio260244.this, Audio260244_PlaylistManager.class);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio260244_playlist.json");
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio260244_PlaylistManager.class);
		// The manager fills this empty playlist from the resource arrays, saves it afterwards and
		// broadcasts PLAYLIST_EXPANDED or ERROR; the spinner stays until then.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio260244/playlist_738428_647135_260244";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist store = expander.build();
		Audio260244_PlaylistManager.setStore(store);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260244_track_files);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260244_track_titles);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio260244_track_descriptions);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260244_track_types);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio260244_playlist.json");
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260244.PlaylistManager.action.SAVE", null,
			Audio260244.this, Audio260244_PlaylistManager.class);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio260244_playlist.json");
		// The playlist is handed over through the static store before the service starts, since
		// the intent carries only the file name.
		Audio260244_PlaylistManager.setStore(this.playlist);
		startService(intent);
	}

	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered in refreshSpinning and honoured in
		// onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshSpinning = false;
		} else {
			this.refreshSpinning = true;
		}
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshSpinning = false;
	}

	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist re-expands an already expanded one, or reloads a
		// saved one with the 24-hour limit.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio260244_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the activity's playlist to the service and starts its current index, or
			// index 0 with no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio260244.this, audioService.getClass());
					int playerTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", playerTrackIndex);
					intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						Audio260244.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						Audio260244.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next drive the service when it plays this playlist; otherwise only
				// the local selection moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						Audio260244.this, audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
						Audio260244.this, audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated taps replace the text instead of queueing
			// messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	

	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
		DialogInterface.OnCancelListener cancelHandler) {
		// The same handler serves OK and Cancel, so callers must tell them apart by the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
	}

}
