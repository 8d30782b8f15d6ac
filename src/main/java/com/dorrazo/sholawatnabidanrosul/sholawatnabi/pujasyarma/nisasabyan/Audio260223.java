/*
 * Runs a screen that lists audio tracks and controls their playback. It builds or loads a
 * playlist, shows it in a RecyclerView, and sends play, pause, stop, seek and track-change
 * requests to a bound AudioService. Loading, expansion and saving go through
 * Audio260223_PlaylistManager, which replies by broadcast to PlaylistManagerReceiver. The
 * service's state, position and now-playing text come back through AudioServiceReceiver, which
 * updates the seek bar, time labels, title and play/pause buttons. onStart binds the services and
 * registers the receivers, and onStop undoes both, so any code that touches the service must allow
 * audioService to be null. Context menus set sounds after permission checks, share a track, manage
 * cached copies and show track info in dialogs.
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

import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioService.PlaybackState;
import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.CacheItem.CacheState;
import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Playlist.PlaylistExpander;
import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Playlist.PlaylistSource;
import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Playlist.RepeatMode;
import com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The same instance serves as click listener for the control buttons and as the adapter's select
 * and track-menu listener, which is why updateList passes `this` to PlaylistAdapter three times.
 */
public class Audio260223 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener,
		PlaylistAdapter.OnTrackMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass over the current playlist that reconciles each cache entry with the file on
	 * disk and with the service's playback, returning whether any entry changed so onPostExecute
	 * can redraw the rows. The pass reads everything through the `audio` field, which must point
	 * at the owning activity before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Owning activity; doInBackground dereferences it without a null check.
		 */
		Audio260223 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataSetChanged;

			// With no playlist or no bound cache service there is nothing to reconcile, so the
			// pass reports no change.
			if (audio.currentPlaylist == null || audio.cacheService == null)
				dataSetChanged = false;
			else {
				// Both settings are read once per pass, so every item in the loop is judged
				// against the same values.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();

				// Without the audio service no row can be the playing one, so only the on-disk
				// check runs and playback states are left untouched.
				if (audio.audioService == null) {
					int n = audio.currentPlaylist.size();
					dataSetChanged = false;

					// The loop also tests isCancelled, so cancel(true) from onStop ends the pass
					// early; entries already visited keep their updates.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = audio.currentPlaylist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (audio.cacheService.contains(uri)) {
								CacheItem ci = audio.cacheService.getItem(uri);

								// An entry marked cached is reset when caching is off or its file
								// is gone. For example, with caching disabled fileExists is false
								// for every entry, so every cached entry is reset and the pass
								// reports a change.
								if (ci.cached) {
									boolean fileExists = cacheEnabled && audio.getIsFileFromAssetsCached(uri);

									if (!fileExists) {
										audio.cacheService.setCached(uri, false);
										dataSetChanged = true;
									}
								}
							}
						}
					}
				}
				else {
					// The service's current item only counts when this screen's playlist is the
					// one the service plays; otherwise the comparison below is made against
					// AudioItem.empty().
					boolean isCurrentPlaylist = (audio.currentPlaylist.isSamePlaylist(audio.audioService.getPlaylist()));
					AudioItem currentItem = (isCurrentPlaylist) ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int n = audio.currentPlaylist.size();
					dataSetChanged = false;

					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = audio.currentPlaylist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = AudioItem.areSame(item, currentItem);

							if (audio.cacheService.contains(uri)) {
								CacheItem ci = audio.cacheService.getItem(uri);

								if (ci.cached) {
									boolean fileExists = cacheEnabled && audio.getIsFileFromAssetsCached(uri);

									if (!fileExists) {
										audio.cacheService.setCached(uri, false);
										dataSetChanged = true;
									}
								}

								CacheState cacheState = ci.state;

								// A queued entry starts a download only when auto-download is on
								// and the item is cacheable and not a live stream; the two false
								// flags are the same ones the queue-download menu action passes.
								if (downloadFiles && cacheState == CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (item.type.isLiveStream() == false)
											audio.cacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									// A row still marked PLAYING or STREAMING that is no longer
									// the service's current item is reset to STOPPED, so a
									// finished or switched track drops its playing badge.
									audio.cacheService.setStatus(uri, CacheState.STOPPED);
									dataSetChanged = true;
								}
							}

							// The service's current item then takes its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped item keeps the
							// state it had. Each of these writes marks the set as changed, even
							// when the state was already the same.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setStatus(uri, CacheState.STREAMING);
										dataSetChanged = true;
									}
									else {
										audio.cacheService.setStatus(uri, CacheState.PLAYING);
										dataSetChanged = true;
									}
								}
								else if (audio.audioService.isPaused()) {
									audio.cacheService.setStatus(uri, CacheState.PAUSED);
									dataSetChanged = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(dataSetChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a Boolean on every path, so this unboxing holds.
			boolean dataSetChanged = ((Boolean) result).booleanValue();

			// A pass cancelled after finishing, or a screen without a list, skips the redraw.
			if (!isCancelled() && dataSetChanged && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Applies the audio service's broadcasts to the player controls. Every action is ignored
	 * unless this screen's playlist is the one the service plays, so news about another playlist
	 * leaves this UI untouched.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlaylistPlaying()) {
				if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED".equals(action)) {
					String sStatePlayer = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE");
					intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState, and NullPointerException when the extra is missing.
					PlaybackState playerState = PlaybackState.valueOf(sStatePlayer);

					switch (playerState) {
						// Preparing: the new track's title is shown, the pause button appears, any
						// blinking stops, and position and time reset to zero.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayPauseButtons(true);

							// Stopping the timer alone could leave the label hidden in the middle
							// of a blink, so it is made visible again.
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTime("0:00");

							break;
						// Playing: refreshPlayerUi reloads duration and position and starts the
						// once-per-second progress updates.
						case Playing:
							refreshPlayerUi();
							updatePlayPauseButtons(true);

							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							break;
						// Paused: the play button returns and the current time starts blinking.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTimer != null)
								blinkTimer.start();

							break;
						// Stopped: onStop may have cleared the seek bar reference, so it is looked
						// up again before the reset.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							// The title is blanked unless it already shows the no-track text,
							// which is kept.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");

							break;
						default:
							break;
					}

					// Each handled state change redraws the rows so their play/pause badges follow
					// the service; recyclerView is assigned in onCreate, before onStart registers
					// this receiver.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED".equals(action)) {
					// One position value drives both the seek bar and the time label, so the two
					// stay in step.
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormat.format(seekPos));
					}
				}
				else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String msg = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT");

					// A missing or empty text shows the no-track string instead.
					if (msg == null || msg.length() == 0)
						msg = getString(R.string.no_track);
					else if (audioService != null) {
						// While the service is stopped, a non-empty text is blanked unless the
						// title already reads the no-track string, matching the Stopped case
						// above.
						PlaybackState playerState = audioService.getState();

						if (playerState == PlaybackState.Stopped)
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								msg = "";
					}

					setTrackTitle(msg);
				}
				else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without a message leaves
					// the title as it was.
					String errorMessage = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");

					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist is read from
	 * Audio260223_PlaylistManager's static slot, becomes currentPlaylist, and is pushed to the
	 * list and, where allowed, to the service. A missing saved playlist starts an expansion
	 * instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service takes the new playlist only when it is bound and has no playlist or
				// already plays this screen's playlist, so playback of another playlist is not
				// replaced. The test is made against the old currentPlaylist, before the
				// replacement below.
				boolean reassignPlaylist = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
					reassignPlaylist = false;

				// Modes come from preferences and are copied onto the loaded playlist, so the
				// user's current choice overrides whatever was stored with it.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist serviceCurrentPlaylist = Audio260223_PlaylistManager.getPlaylist();

				if (serviceCurrentPlaylist != null) {
					currentPlaylist = serviceCurrentPlaylist;
					currentPlaylist.repeatMode = currentRepeatMode;
					currentPlaylist.shuffleMode = currentShuffleMode;

					// syncServicePlaylist hands the playlist to the service unless the service
					// holds a different playlist, carrying over the current index and player state
					// first.
					syncServicePlaylist(currentPlaylist);

					updateList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is put back into the manager's static slot and a save is
					// requested.
					requestPlaylistSave();

					if (reassignPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}

					refreshPlayerUi();

					// refreshPlayerUi does not start the blink, so a service that is already
					// paused gets it started here.
					if (audioService != null && isPlaylistPlaying() && (audioService.getState() == PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: build one from the resource arrays and ask the manager
				// to expand it.
				expandPlaylist();
			}
			else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that no save is requested here, since the
				// expand request already sets SAVE_AFTER_EXPANDING, and the refresh spinner is
				// stopped even when no playlist came back.
				boolean reassignPlaylist = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
					reassignPlaylist = false;

				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist serviceCurrentPlaylist = Audio260223_PlaylistManager.getPlaylist();

				if (serviceCurrentPlaylist != null) {
					currentPlaylist = serviceCurrentPlaylist;
					currentPlaylist.repeatMode = currentRepeatMode;
					currentPlaylist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(currentPlaylist);

					updateList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (reassignPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.ERROR".equals(action)) {
				String pmStatus = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");

				if (pmStatus != null) {
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING needs
					// handling, because it has to end the spinner that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(pmStatus);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();

							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Activity members
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready. onCreate
	 * clears it, and updateList or onServiceConnected consume it.
	 */
	private boolean startPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	// Views
	protected RecyclerView recyclerView;
	/**
	 * saveListState stores its first fully visible row, and updateList scrolls back to it.
	 */
	protected LinearLayoutManager layoutManager;

	// Embedded Refresh action item
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu created refreshItem;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the menu keeps the refresh item; it is true for expandable playlists and survives
	 * recreation through the saved state.
	 */
	private boolean needRefreshAction;

	// Live Track Info dialog members
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read by onSaveInstanceState for
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These track-info texts are filled by showTrackInfo or the metadata listener and saved across
	 * recreation, so onPrepareDialog can rebuild the dialog from them alone.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured on save and applied again after the dialog is
	 * prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. A non-null value means a fetch is pending, and onCreate
	 * treats a restored value as "still getting track info".
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch failed, which isNewTrackUrl uses to skip
	 * fetching that stream again. Declared volatile so writes from loader callbacks are visible to
	 * other threads.
	 */
	volatile String lastBadHtml;

	private static boolean initialized = true;

	// Activity helper
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Broadcast Receivers
	private Audio260223.AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and nulled in onStop, so a non-null field means "registered".
	 */
	private Audio260223.SetRingtoneReceiver ringtoneReceiver;
	private Audio260223.PlaylistManagerReceiver playlistReceiver;

	// Sync Task
	private Audio260223.CacheSyncTask cacheSyncTask;

	// Context Menu Group IDs
	private static final int CMG_RINGTONE = 1;
	/**
	 * Group IDs tell context-menu actions apart, while the item ID carries the track position, so
	 * onContextItemSelected switches on the group and reads the position from the item ID.
	 */
	private static final int CMG_NOTIFICATION_SOUND = 2;
	private static final int CMG_ALARM_SOUND = 3;
	private static final int CMG_SHARE = 4;
	private static final int CMG_TRACK_INFO = 6;
	private static final int CMG_DOWNLOAD = 11;
	private static final int CMG_QUEUE_DOWNLOAD = 12;
	private static final int CMG_CANCEL_DOWNLOAD = 13;
	private static final int CMG_PLAY = 14;
	private static final int CMG_RESUME = 15;
	private static final int CMG_PAUSE = 16;
	private static final int CMG_STOP = 17;
	private static final int CMG_CACHE = 18;
	private static final int CMG_REMOVE = 19;

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * IDs for showDialog and onCreateDialog. Preparing the progress dialog is what starts the info
	 * fetch.
	 */
	private static final int DIALOG_PROGRESS_ID = 3;

	// Info
	int appInfoId = -1;
	/**
	 * Last title text shown. It is saved and restored so the title survives recreation, and it is
	 * compared with the no-track string before being cleared.
	 */
	private String statusText;

	// toolbarBackground
	private int toolbarBackground;

	// Save state
	private static final String SAVED_METADATA_TASK = "GettingTrackInfo";
	/**
	 * Bundle keys used by onSaveInstanceState and onCreate, except the repeat and shuffle keys,
	 * which name entries in the shared preferences file instead.
	 */
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";
	private static final String SAVED_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATUS_TEXT = "StatusText";


	//temporary members during setting ringtone with permission settings on
	private int pendingRingtoneType = -1;
	/**
	 * A sound request held across the permission dialog or the system settings screen. -1 in both
	 * fields means nothing is pending, and each outcome path resets them.
	 */
	private int pendingItemIndex = -1;

	// Playlist

	private Playlist currentPlaylist;
	private CacheHandle cacheHandle;

	// UI References. Note: These values are invalidated in onStop...
	private SeekBar seekBar;
	/**
	 * View references looked up lazily by the setters. titleView and seekBar are also cleared in
	 * onStop, and titleView in playTrack, so the next use finds them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// UI values
	private PlayerType playerType = PlayerType.STREAM;// Preferred player type

	/**
	 * One toast is reused, so a new message replaces the old one instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Tint for active controls. applyThemeColors replaces the initial value with the toolbar
	 * theme's text color or the accent.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for inactive indicators, derived from the active color in applyThemeColors.
	 */
	private int inactiveColor = -536870913;

	// Service
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceConnected = false;
	/**
	 * Keeps onStart from binding a second time while a bind is pending; onStop resets it after
	 * unbinding.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound;

	/**
	 * Feature switches that gate both the menu entries and the matching handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Keeps the share action on the toolbar; when false, onCreateOptionsMenu removes the item.
	 */
	private boolean showShareAction = true;

	// Asynchronous Execution Tasks
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; loader callbacks use
	 * it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	// Service Connections
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service object, so the calls below go to it directly rather
			// than through intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceConnected = true;

			refreshPlayerUi();

			// A service that is already paused when the bind completes starts the time blink at
			// once.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Reconciles the two playlists. A non-empty service playlist that is the same playlist
			// wins, keeping the service's order and index. An empty or missing one is replaced by
			// this screen's playlist. A different non-empty playlist is left as it is.
			if (currentPlaylist != null && audioService != null) {
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();

				if (serviceCurrentPlaylist != null) {
					if (serviceCurrentPlaylist.size() != 0) {
						if (currentPlaylist.isSamePlaylist(serviceCurrentPlaylist)) {
							currentPlaylist = serviceCurrentPlaylist;
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null)
								adapter.setPlaylist(serviceCurrentPlaylist);
						}
					}
					else {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
					}

					// A pending start plays the first track as soon as the service holds a
					// playlist.
					if (startPending) {
						playTrack(0);
						startPending = false;
					}
				}
				else {
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);

					if (startPending) {
						playTrack(0);
						startPending = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// As soon as the cache service is bound, it is asked for this screen's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache("Audio260223_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The handle belongs to the lost connection, so it is dropped with it.
			cacheHandle = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the label's visibility, and blinkOn records which state comes next.
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Starts the refresh progress indicator on the refresh action item, or
	 * defers it until that item is available.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			// Clearing the flag here keeps onCreateOptionsMenu from starting the spinner a second
			// time.
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Collapsing also drops any deferred request, so a menu created later does not restart the
	 * spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
	}

	/**
	 * Builds the playlist from the resource arrays with PlaylistExpander, puts it in the manager's
	 * static slot, then starts the manager's EXPAND action with the array resource IDs and the
	 * file to save into. The manager answers with PLAYLIST_EXPANDED or an ERROR status, and both
	 * stop the spinner started at the end of this method.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio260223_PlaylistManager.class);

		PlaylistExpander pe = new PlaylistExpander(this);
		pe.id = "Audio260223/playlist_738428_647135_260223";
		pe.source = PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.className = getClass().getName();

		Audio260223_PlaylistManager.setPlaylist(pe.build());

		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio260223_track_files);
		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio260223_track_titles);
		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio260223_track_descriptions);
		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio260223_track_types);
		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
				"Audio260223_playlist.json");
		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(serviceIntent);

		startRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing timeLimit as the maximum age in
	 * milliseconds. onCreate and onRestart pass 86400000, which is 24 hours. The reply arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long timeLimit) {
		Intent serviceIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.action.LOAD",
				null, this, Audio260223_PlaylistManager.class);

		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
				"Audio260223_playlist.json");
		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				timeLimit);
		startService(serviceIntent);
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself travels through the
	 * manager's static slot, set just before the intent is started.
	 */
	private void requestPlaylistSave() {
		Intent serviceIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.action.SAVE",
				null, this, Audio260223_PlaylistManager.class);

		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
				"Audio260223_playlist.json");
		Audio260223_PlaylistManager.setPlaylist(currentPlaylist);

		startService(serviceIntent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and playback state where the playlists match.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkState();

				// The comparison is against currentPlaylist, not the argument. When the two differ
				// but are the same playlist, the service's current track is carried over to the
				// new list. A different playlist returns early, so the service keeps its own.
				if (!servicePlaylist.isEqualTo(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;

					int currentTrackIndex = servicePlaylist.getCurrentIndex();

					// The service's index is used only if it points at the item the service is
					// actually playing; otherwise that item is searched in the new list with
					// indexOf, then by URI. Example: the service's index is 3, but its current
					// item sits at 5 in the new list, so 5 is used.
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentTrackIndex = playlist.indexOf(currentItem);

							if (currentTrackIndex == -1)
								currentTrackIndex = playlist.indexOfUri(currentItem.uri);
						}
						else
							currentTrackIndex = -1;
					}

					// An index of -1 or out of range leaves the playlist's own current index in
					// place.
					if (playlist.isValidIndex(currentTrackIndex))
						playlist.setCurrentIndex(currentTrackIndex);
				}

				// Copying the service's state lets the rows show the real playback state.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, final int position) {
		if (currentPlaylist != null) {
			if (currentPlaylist.isValidIndex(position)) {
				AudioItem item = currentPlaylist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CMG_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				if (ringtoneEnabled) {
					// The ringtone entry appears only on devices that report telephony.
					if (hasTelephony())
						menu.add(CMG_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
					menu.add(CMG_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

				if (alarmEnabled)
					menu.add(CMG_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

				if (shareEnabled)
					menu.add(CMG_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260223_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettings. Once
		// permission is granted, the held request goes on to the storage-permission step;
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
					setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
			}
			else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				// Play hands this screen's playlist to the service and plays its current index;
				// with no playlist, index 0 is sent.
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex()
							: 0;

					playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE",
							0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// While this playlist is the one playing, previous and next go to the service.
				// Otherwise only the screen's playlist cursor moves and the rows redraw, without
				// starting playback.
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());

					startService(prevIntent);
				}
				else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());

					startService(nextIntent);
				}
				else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and shows a toast for the new state.
				ShuffleMode mode = getShuffleMode();

				if (mode == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();

				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each.
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item ID is the track position set when the menu was built. -1 means the item carries
		// no position, so it goes to the superclass, as does any unknown group.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				// The sound actions pass 1, 2 or 3 as a type code. The same codes later serve as
				// permission request codes and map to ringtone, notification and alarm in
				// setSoundWithPermission.
				case CMG_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings())
							setSoundWithPermission(1, position);
						else
							requestWriteSettings(1, position);
					}

					break;
				case CMG_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings())
							setSoundWithPermission(2, position);
						else
							requestWriteSettings(2, position);
					}

					break;
				case CMG_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings())
							setSoundWithPermission(3, position);
						else
							requestWriteSettings(3, position);
					}

					break;

				case CMG_SHARE: {
					if (shareEnabled) {
						Intent intent = null;

						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(position);

							if (audioItem != null) {
								String msg = getListeningText(audioItem);

								if (msg.length() == 0)
									msg = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));

								intent = new Intent(android.content.Intent.ACTION_SEND);

								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}

					break;
				}

				case CMG_TRACK_INFO: {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is remembered and the progress dialog opened;
							// onPrepareDialog then starts the fetch for that item.
							trackInfoItem = audioItem;

							showDialog(DIALOG_PROGRESS_ID);
						}
					}

					break;
				}

				case CMG_DOWNLOAD:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);

						// Only cacheable, non-live items can be downloaded. Without a bound cache
						// service the request goes out as a DOWNLOAD intent, with AUTOPLAY true
						// here and false for a queued download.
						if (audioItem != null && audioItem.isCacheable()) {
							if (audioItem.type.isLiveStream() == false) {
								if (cacheService != null)
									cacheService.download(audioItem.uri, false, true);
								else {
									Intent downloadIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY",
											true);

									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}

					break;

				case CMG_QUEUE_DOWNLOAD:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null && audioItem.isCacheable()) {
							if (audioItem.type.isLiveStream() == false) {
								if (cacheService != null)
									cacheService.download(audioItem.uri, false, false);
								else {
									Intent downloadIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY",
											false);

									startService(downloadIntent);
								}
							}
						}
					}

					break;

				case CMG_CANCEL_DOWNLOAD: {
					if (currentPlaylist != null && cacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null) {
							// Cancelling needs the bound cache service; unlike download and
							// remove, it has no intent fallback.
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				case CMG_PLAY: {
					// Play and resume both go through playTrack, which restarts the chosen row
					// through the service.
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case CMG_RESUME: {
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case CMG_PAUSE: {
					if (audioService != null && currentPlaylist != null) {
						boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing.
						if (samePlaylist && currentPlaylist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());

							startService(pauseIntent);
						}
					}

					break;
				}

				case CMG_STOP: {
					if (audioService != null && currentPlaylist != null) {
						boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

						if (samePlaylist && currentPlaylist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());

							startService(stopIntent);
						}
					}

					break;
				}

				case CMG_CACHE: {
					// Resets the row's cache progress to 0. If the row is the track playing, the
					// service first seeks back to the start.
					if (audioService != null && currentPlaylist != null) {
						boolean update = false;
						boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

						if (samePlaylist && currentPlaylist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress(currentPlaylist.getItemUri(position), 0);

							update = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(currentPlaylist.getItemUri(position), 0);
							update = true;
						}

						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				case CMG_REMOVE: {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null) {
							// Deletes the cached copy directly, or through a DELETE intent when
							// the cache service is not bound.
							if (cacheService != null)
								cacheService.deleteItem(audioItem.uri);
							else {
								Intent removeIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								removeIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI",
										audioItem.uri);

								startService(removeIntent);
							}
						}
					}

					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			// Each known group counts as handled, even when its guard skipped the action.
			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio260223_activity_title);

		// The control bar is inflated from a stub. setInflatedId(NO_ID) keeps the inflated
		// layout's own ID, which onToolbarSwatchReady later looks up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appInfoId == -1)
			appInfoId = AppInfo.getAppNameResId(this);

		boolean gettingTrackInfo;

		// Restores the dialog and flag state. A saved trackInfoItem means a fetch was under way,
		// and that also counts as getting track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);

			trackInfoItem = savedInstanceState.getParcelable(SAVED_METADATA_TASK);
			gettingTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			gettingTrackInfo = false;
		}

		startPending = false;

		// When the manager is already loading a playlist, nothing is reloaded here. The expandable flag
		// is computed only on a fresh start, because the saved state restores it otherwise.
		if (Audio260223_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio260223_track_types, R.array.Audio260223_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion gets its spinner back after recreation.
			if (Audio260223_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio260223_track_types, R.array.Audio260223_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 replaces the 24-hour value while track info is shown or being
				// fetched.
				requestPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built straight from resources and shown at once,
				// with no round trip through the manager.
				PlaylistExpander pe = new PlaylistExpander(this);
				pe.id = "Audio260223/playlist_738428_647135_260223";
				PlaylistExpander loaded = pe.fromResources(this,
						R.array.Audio260223_track_files,
						R.array.Audio260223_track_titles,
						R.array.Audio260223_track_descriptions,
						R.array.Audio260223_track_types);
				loaded.source = PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();

				currentPlaylist = loaded.build();
				updateList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadContentAd(this, layout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 means no accent yet, so the toolbar theme's text color becomes the active color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_PROGRESS_ID: {
				// Indeterminate progress shown while metadata loads. Cancelling it cancels the
				// running task and removes the dialog, so the next showDialog builds a fresh one.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_PROGRESS_ID);
						}
					}
				});

				break;
			}

			case DIALOG_TRACK_INFO_ID:
				LayoutInflater li = LayoutInflater.from(this);

				// The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so a later save no
								// longer records the dialog as shown.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshItem is kept only when the refresh action is needed; a deferred spinner request
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any running metadata task is cancelled and the pending item dropped along with the
		// service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		switch (id) {
			// Repeat choices need a playlist. Shuffle choices below leave handled false, so the
			// superclass also sees them.
			case R.id.repeat_mode_all: {
				if (currentPlaylist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_off: {
				if (currentPlaylist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (currentPlaylist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Refresh stores the list position, then rebuilds and re-expands the playlist.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;

				break;
			}

			case R.id.share: {
				String msg = "";

				// Share text prefers the service's now-playing text plus the URI of a remote item,
				// then the screen's current item, and finally the app name.
				if (audioService != null && audioService.isPrepared()) {
					String playingText = audioService.getNowPlayingText();

					if (playingText != null && playingText.length() > 0
							&& !playingText.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, playingText);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (msg.length() > 0)
							msg += " ";

						msg += audioItem.uri;
					}
				}
				else if (currentPlaylist != null)
					if (currentPlaylist.getCurrentIndex() != -1)
						msg = getListeningText(currentPlaylist.getCurrentItem());

				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

				startActivity(intent);

				handled = true;

				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(stopIntent);
				}

				handled = true;

				break;
			}

			default:
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// List position and player state are stored on every pause.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills each section of the info dialog. A section with empty text hides its heading,
		// divider and text.
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text.setText(trackInfoTitle);
					else
						text.setText(getString(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has been laid out.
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
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS_ID) {
			// Starts the fetch for trackInfoItem: live streams use Downloader, asset tracks use
			// AssetInfoLoader, and other tracks use LocalMetadataTask.
			final AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose last fetch failed is not fetched again, and its item info
					// shows directly.
					if (isNewTrackUrl(item.uri)) {
						trackInfoItem = item;
						Downloader.AudioLoadListener loadListener = new Downloader.AudioLoadListener() {
							@Override
							public final void onAudioLoaded(AudioTrack track) {
								onLoadFinished(true, track);
							}

							@Override
							public final void onLoadError(String url, int errorType) {
								// The failure is reported, then the item's own info is shown.
								handler.post(new Audio260223$19(Audio260223.this));
								onLoadFinished(false, null);
							}

							public final void onLoadFinished(boolean result, Object param) {
								if (result && param instanceof AudioTrack)
									showTrackInfo(item, (AudioTrack) param);
								else {
									// Storing the failed URI makes isNewTrackUrl return false for
									// that stream next time.
									lastBadHtml = item.uri;
									showTrackInfo(item, AudioTrack.empty());
								}
							}
						};

						Downloader task = new Downloader(loadListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(item, AudioTrack.empty());
				}
				else {
					trackInfoItem = item;
					TrackInfoListener loadListener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							// The metadata goes on as an AudioItem, the form onLoadFinished reads.
							AudioItem loaded = null;
							if (info != null) {
								loaded = new AudioItem(info.title, item.uri, item.description, item.type);
								loaded.artist = info.artist;
								loaded.album = info.album;
								loaded.year = info.year;
							}
							onLoadFinished(loaded != null, loaded);
						}

						public final void onLoadFinished(boolean result, Object param) {
							// Without metadata, the original item is shown.
							final AudioItem loaded = (result && param instanceof AudioItem) ? (AudioItem) param : item;

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS_ID);

										// The description always comes from the original item, and
										// the stream section stays empty for non-stream tracks.
										trackInfoTitle = loaded.title;
										trackInfoArtist = loaded.artist;
										trackInfoAlbum = loaded.album;
										trackInfoYear = loaded.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;

										showDialog(DIALOG_TRACK_INFO_ID);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetInfoLoader loader = new AssetInfoLoader(loadListener);
						trackInfoTask = loader;

						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder when one is set; for
							// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;

							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, AudioTrack.empty());
									}
								});
							}
						}
					}
					else {
						LocalMetadataTask loader = new LocalMetadataTask(loadListener);
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
					}
				}
			}
			else {
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public final void run() {
							new Audio260223$19(Audio260223.this).run();
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes; an unrecognised repeat mode
		// checks Off.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

		if (shuffle != null) {
			SubMenu subMenu = shuffle.getSubMenu();

			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);

				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);

		if (repeat != null) {
			SubMenu subMenu = repeat.getSubMenu();

			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;

				switch (repeatMode) {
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

				MenuItem item = subMenu.findItem(id);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the sound types sent by setSoundWithPermission. When
		// permission is granted, the held track index is set as the matching sound. The pending
		// values are cleared on every path, including unrelated codes.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// When returning to an expandable playlist, the manager's last result is acted on again:
		// an expanded playlist is re-expanded, and a saved one is reloaded with a 24-hour maximum
		// age.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio260223_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a pending fetch's item is stored; its presence tells onCreate that a fetch was
		// under way.
		if (trackInfoItem != null)
			outState.putParcelable(SAVED_METADATA_TASK, trackInfoItem);

		outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo) {
			// The scroll offset is read from the live view only while the dialog is showing;
			// otherwise no offset is written.
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);

				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only once per start. BIND_AUTO_CREATE creates the service if needed, and the START
		// action and PLAYER_TYPE extra travel with the bind intent.
		if (!serviceConnected) {
			if (!bindRequested) {
				bindRequested = true;

				Intent bindIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START",
						null, this, AudioService.class);
				bindIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Receivers registered here are removed in onStop, so broadcasts reach this screen only
		// while it is started.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED");

			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio260223.AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio260223.SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio260223.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio260223.PlaylistManagerReceiver();

			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Runs even before the bind completes; with no service the seek bar is simply disabled.
		refreshPlayerUi();
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved before the screen stops, unless a save is already running.
		if (playlistExpandable && !Audio260223_PlaylistManager.isSaving(this))
			requestPlaylistSave();

		// The sync task reads both services, so it is cancelled before the unbind.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Undoes a completed connection and resets both flags so the next onStart binds again.
		if (serviceConnected) {
			unbindService(audioConnection);

			serviceConnected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		// The view references are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		// -1 means no background color was found; the accent is applied either way.
		if (backgroundColor != -1) {
			toolbarBackground = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(toolbarBackground);
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@SuppressWarnings("deprecation")
	private String getSoundTypeName(int soundType) {
		String name;

		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);

				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);

				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);

				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Starts playback of the given track through the audio service.
	 */
	private void playTrack(int trackIndex) {
		// The item is read through the adapter. With no adapter or item, or no service, only the
		// playlist's current index moves.
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

			playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX",
					trackIndex);
			startService(playIntent);

			// Clearing titleView makes refreshPlayerUi take the title from the service again.
			titleView = null;

			// If the connection has dropped, the play intent is also used to bind, and the UI
			// refreshes when onServiceConnected runs.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlayerUi();
		}
	}

	private void refreshPlayerUi() {
		// Looked up on each call, since onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The controls are live only while this screen's playlist is the service's; otherwise
			// the bar is disabled.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getCurrentPosition();

					// -1 from the service means no position, so the bar and label show zero.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int cumulativeDuration = audioService.getDuration();

					if (cumulativeDuration != -1)
						setTotalTime(TimeFormat.format(cumulativeDuration));
					else
						setTotalTime("0:00");

					// A playing service starts progressRunnable, which reposts itself every 1000
					// ms while playback continues.
					if (audioService.isPlaying()) {
						final int delay = 1000;

						seekBar.postDelayed(progressRunnable, delay);
					}
				}
				else
					seekBar.setProgress(0);

				// Only user drags act. The service seeks only while it plays this playlist, but
				// the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUi) {
						if (fromUi && audioService != null) {
							if (isPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormat.format(progress));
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
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Sets the status text shown as the track title.
	 */
	private void setTrackTitle(String title) {
		// statusText is stored even when the view cannot be found, so onSaveInstanceState still
		// saves it.
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void showToast(String msg) {
		// Null or empty messages are ignored.
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 (no fully visible row) is stored as 0, so the restore scroll always gets a valid
			// position.
			int linearLayoutPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (linearLayoutPosition == -1)
				linearLayoutPosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null) {
					edit.putInt("listIndex", linearLayoutPosition);

					if (currentPlaylist != null) {
						// The playlist's player state and current track are stored next to the
						// list position in this activity's own preferences.
						edit.putString("playerState", currentPlaylist.playerState.name());
						edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, to the screen's playlist and to the icon, then stores it in
	 * the shared preferences file that getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (currentPlaylist != null)
			currentPlaylist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(SAVED_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * The stored name wins, with OFF when nothing is stored; valueOf throws if the stored text is
	 * not a RepeatMode name.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity",
				MODE_PRIVATE);

		if (prefs != null)
			mode = RepeatMode.valueOf(prefs.getString(SAVED_REPEAT_MODE, RepeatMode.OFF.name()));

		if (mode == null) {
			if (currentPlaylist != null)
				mode = currentPlaylist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * The screen's playlist is shuffled first, so the service's playlist skips its own shuffle
	 * when hasSameOrder reports that the orders match. Turning shuffle off reorders neither list.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMsg) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		Playlist serviceCurrentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (serviceCurrentPlaylist != null) {
			serviceCurrentPlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				if (currentPlaylist != null) {
					if (!serviceCurrentPlaylist.hasSameOrder(currentPlaylist))
						serviceCurrentPlaylist.shuffle();
				}
				else
					serviceCurrentPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(SAVED_PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * The stored name wins, with SEQUENTIAL when nothing is stored; valueOf throws if the stored
	 * text is not a ShuffleMode name.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity",
				MODE_PRIVATE);

		if (prefs != null)
			mode = ShuffleMode.valueOf(prefs.getString(SAVED_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));

		if (mode == null) {
			if (currentPlaylist != null)
				mode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private int displayRotation = -1; // Last known rotation on screen

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this screen's playlist, and the two buttons always get
		// opposite visibility.
		boolean showPause = playing && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlaylistPlaying() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private final Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Rescheduling stops once the service stops playing, or once onStop clears the seek
			// bar.
			if (audioService != null && seekBar != null) {
				int seekPos = audioService.getCurrentPosition();

				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormat.format(seekPos));
				}
				else {
					// The SeekBar clamps the -1 to its minimum, so the bar returns to the start.
					seekBar.setProgress(seekPos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					final int delay = 1000;

					seekBar.postDelayed(this, delay);
				}
			}
		}
	};

	private boolean getIsFileFromAssetsCached(String url) {
		// True only when the cache service is bound, the URL is non-empty, and a file exists at
		// the path the service gives for it.
		return ((cacheService != null) && (url != null) && (url.length() > 0)
				&& (new File(cacheService.getFilePath(url)).exists()));
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts exist, adds the URI for remote
	 * items, and wraps the result in the listening_to string. Example: title "Song", no artist,
	 * album "Best" and year "Y" give "Song (Best, Y)". Without a title, only the URI is used.
	 */
	private String getListeningText(AudioItem audioItem) {
		String msg = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistMissing = (artist != null && artist.length() > 0) ? false : true;
				boolean albumMissing = (album != null && album.length() > 0) ? false : true;
				boolean yearMissing = (year != null && year.length() > 0) ? false : true;

				if (!artistMissing || !albumMissing || !yearMissing) {
					msg = title + " (";

					if (!artistMissing) {
						msg += artist;

						if (!albumMissing)
							msg += ", " + album;

						if (!yearMissing)
							msg += ", " + year;
					}
					else if (!albumMissing) {
						msg += album;

						if (!yearMissing)
							msg += ", " + year;
					}
					else if (!yearMissing)
						msg += year;

					msg += ")";
				}
				else
					msg = title;

				if (audioItem.isRemote()) {
					if (msg.length() > 0)
						msg += " ";

					msg += audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0)
					msg = audioItem.uri;
			}
		}

		msg = getString(R.string.listening_to, msg);

		return msg;
	}

	private void updateList() {
		if (recyclerView != null) {
			// The adapter is created once; after that it is only handed the new playlist.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this,
						this,
						this,
						currentPlaylist,
						R.layout.audio_list_row_audio260223);

				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(currentPlaylist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				// Scrolls to the row position that saveListState stored.
				int linearLayoutPosition = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(linearLayoutPosition);
			}

			// A pending start plays track 0 if the service is stopped, or if it is paused on
			// another playlist.
			if (startPending && currentPlaylist != null && audioService != null) {
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				boolean same = currentPlaylist.isSamePlaylist(serviceCurrentPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !same))
					playTrack(0);

				startPending = false;
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			// Shuffle on keeps the current drawable and only switches to the active tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			// ONE_TRACK swaps in the repeat-one drawable; the other modes use the plain repeat
			// drawable, with the active tint only for ALL_TRACKS.
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	private void applyThemeColors(int accentColor) {
		// -1 means the toolbar theme's text color is used; a theme ID of 0 means no theme, which
		// leaves the previous active color.
		if (accentColor == -1) {
			int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
				activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, themeId));
		}
		else
			activeColor = accentColor;

		// The inactive color starts equal to the active one and is then derived from it through
		// the toolbar theme.
		inactiveColor = activeColor;

		int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
			inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarThemeId),
					activeColor);

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		image = (ImageView) findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// The indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// recolor them to match their mode.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicator != null)
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null)
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Second permission step, which needs WRITE_EXTERNAL_STORAGE. The sound type doubles as the
	 * request code, so onRequestPermissionsResult knows which sound to set.
	 */
	private void setSoundWithPermission(final int soundType, final int position) {
		pendingRingtoneType = soundType;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(Audio260223.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog comes first: OK requests the permission,
			// while cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio260223.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio260223.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;

								break;
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;

								break;
						}
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener,
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(Audio260223.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		}
		else {
			// Permission is already held, so the sound is set at once and the pending values
			// cleared.
			switch (soundType) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// WRITE_SETTINGS is a special permission from Android 6.0 (API 23) on; on earlier versions
		// it is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio260223.this);
		}

		return true;
	}

	/**
	 * After confirmation, opens the system write-settings screen for this package. The result
	 * comes back to onActivityResult with request code 50.
	 */
	private void requestWriteSettings(final int soundType, final int position) {
		pendingRingtoneType = soundType;
		pendingItemIndex = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan"));
						startActivityForResult(intent, 50);

						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;

						break;
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;

						break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Needs mounted external storage. Live streams are refused, and ringtones need telephony. The
	 * work is done by SetRingtoneService, which receives the item, its playlist folder and the
	 * type.
	 */
	private void setRingtone(int itemIndex, int soundType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (currentPlaylist != null) {
				AudioItem item = (currentPlaylist.isValidIndex(itemIndex)) ? currentPlaylist.getItem(itemIndex) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

						setRingtoneIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM",
								item);
						setRingtoneIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
						setRingtoneIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE",
								soundType);

						startService(setRingtoneIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewTrackUrl(String trackUrl) {
		// False for null and for the URL of the last failed fetch; true for any other URL.
		boolean newTrackUrl;

		if (trackUrl != null)
			newTrackUrl = !trackUrl.equals(lastBadHtml);
		else
			newTrackUrl = false;

		return newTrackUrl;
	}

	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(Audio260223.this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Clears the pending fetch, then posts the dialog switch to the main thread, so loader
	 * callbacks may call this from any thread.
	 */
	void showTrackInfo(final AudioItem item, final AudioTrack audioTrack) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS_ID);

					String crlf = System.getProperty("line.separator");

					// AudioTrack.empty() is compared by reference, so only that exact object
					// counts as "no data".
					if (audioTrack == null || audioTrack == AudioTrack.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// The stream's song title goes under the item title, separated by a blank
						// line.
						if (audioTrack.getSongTitle().length() > 0)
							trackInfoTitle = item.title + crlf + crlf + audioTrack.getSongTitle();
						else
							trackInfoTitle = item.title;

						StringBuilder msg = new StringBuilder();

						// A non-zero status reads as online; the listener counts and bitrate
						// follow, one per line.
						msg.append((audioTrack.status != 0) ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)).append(crlf);
						msg.append(getString(R.string.metadata_current_listeners,
										audioTrack.currentListeners, audioTrack.uniqueListeners)).append(crlf);
						msg.append(getString(R.string.metadata_peak_listeners, audioTrack.peakListeners)).append(crlf);
						msg.append(getString(R.string.metadata_max_listeners, audioTrack.maxListeners)).append(crlf);
						msg.append(getString(R.string.metadata_bitrate, audioTrack.bitrate));

						trackInfoShoutcast = msg.toString();
					}

					// Artist, album and year are blanked on this path, because stream info fills
					// only the title and the stream section.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO_ID);

					isNewTrackUrl(item.uri);
				}
			});
		}
	}
}
