/*
 * Shows a fixed playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService that does the actual playback. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio259478_PlaylistManager; that service reports back through PlaylistManagerReceiver and hands
 * the result over through a static getter, after which the activity adopts it, syncs it with the
 * service's playlist and refreshes the RecyclerView adapter. Playback state reaches the screen
 * through AudioServiceReceiver broadcasts and through a polling Runnable that reschedules itself
 * every 1000 ms while a track plays. Shuffle and repeat choices are kept in shared preferences.
 * Binding and receiver registration happen in onStart and are undone in onStop. Setting a track as
 * a ringtone passes through a write-settings step, then a storage permission step, then
 * SetRingtoneService.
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
* Activity that plays a list of audio tracks.
*/

public class Audio259478
extends AndromoActivity
implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener {
	private static boolean firstRun = true;
	/**
	* Helper object to check for parent activity availability.
	*/
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	* Toolbar color.
	*/
	private int toolbarColor;
	/**
	* Text shown in the track title view.
	*/
	private String statusText;
	/**
	* Reference to the AudioService, which is used to play tracks. The reference is set by
	* onServiceConnected when the service is connected.
	*/
	private AudioService audioService;
	/**
	* Broadcast receiver for the AudioService that notifies us of track change events and position updates.
	*/
	private AudioServiceReceiver audioServiceReceiver;
	/**
	* Indicates that the AudioCacheService is connected.
	*/
	private boolean cacheServiceBound;
	/**
	* Reference to the AudioCacheService, which manages cached track data.
	*/
	private AudioCacheService cacheService;
	/**
	* Broadcast receiver for the SetRingtoneService that notifies us when a ringtone is set.
	*/
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	* Broadcast receiver for the PlaylistManager that notifies us when a playlist is loaded or expanded.
	*/
	private PlaylistManagerReceiver playlistReceiver;
	/**
	* Asynchronous task that checks the cached data in the background and notifies us as the
	* result when an update is required.
	*/
	private Audio259478.CacheRefreshTask cacheRefreshTask;
	/**
	* View used by the track info dialog.
	*/
	private View trackInfoView;
	/**
	* Scroll position of the track info dialog. It is stored to preserve the scroll position when
	* Activity is stopped, so that it can be restored when the Activity is created again.
	*/
	int trackInfoScrollY;
	/**
	* Track title of the item for which track info is shown. It is stored to preserve the text
	* when Activity is stopped, so that it can be restored when the Activity is created again.
	*/
	String trackInfoTitle;
	/**
	* Album of the item for which track info is shown. It is stored to preserve the text
	* when Activity is stopped, so that it can be restored when the Activity is created again.
	*/
	String trackInfoAlbum;
	/**
	* Artist of the item for which track info is shown. It is stored to preserve the text
	* when Activity is stopped, so that it can be restored when the Activity is created again.
	*/
	String trackInfoArtist;
	/**
	* Year of the item for which track info is shown. It is stored to preserve the text
	* when Activity is stopped, so that it can be restored when the Activity is created again.
	*/
	String trackInfoYear;
	/**
	* Shoutcast status text of the item for which track info is shown.
	*/
	String trackInfoShoutcast;
	/**
	* Description of the item for which track info is shown. It is stored to
	* preserve the text when Activity is stopped, so that it can be restored when the Activity is created again.
	*/
	String trackInfoDescription;
	/**
	* Reference to the AudioItem object for which track info is being obtained. The reference is set to
	* null when the operation is canceled or finished.
	*/
	AudioItem gettingTrackInfoItem;
	/**
	* Asynchronous task that reads the track info of the item for which track info is being obtained.
	* The reference is set to null when the operation is canceled or finished.
	*/
	TrackInfoTask trackInfoTask;
	/**
	* Stream URL compared against before requesting stream metadata.
	*/
	volatile String lastFailedUrl;
	/**
	* Indicates whether a playlist is expandable.
	*/
	private boolean playlistExpandable;
	/**
	* Indicates that the first track should be played once the service and the playlist are ready.
	*/
	private boolean pendingPlaylistRestore;
	/**
	* Indicates whether the configuration is changing as the Activity is being destroyed and recreated
	* as a result of a configuration change.
	*/
	private boolean configChanging;
	/**
	* Reference to the RecyclerView object used for the list of tracks.
	*/
	protected RecyclerView playlistView;
	/**
	* Layout manager used with the playlist view.
	*/
	protected LinearLayoutManager layoutManager;
	/**
	* Reference to the menu item object for the refresh action. The object is only set if there is a
	* refresh action available. Otherwise, this is set to null.
	*/
	private MenuItem refreshMenuItem;
	/**
	* Indicates that the refresh progress should be shown as soon as the refresh action is available.
	*/
	private boolean showRefreshProgress;
	/**
	* Indicates that there is a refresh action the user can use.
	*/
	private boolean needRefreshAction;
	/**
	* Indicates that track info is being shown. It is stored to allow the track info box to be restored
	* when the Activity is resumed after being stopped.
	*/
	boolean showingTrackInfo;
	/**
	* Reference to the Playlist object to use with the service.
	*/
	private Playlist playlist;
	/**
	* Cache handle; cleared when the cache service disconnects.
	*/
	private CacheHandle dataCache;
	/**
	* Reference to the seek bar used to show progress for the current track.
	*/
	private SeekBar seekBar;
	/**
	* Reference to the current time text view used to show progress for the current track.
	*/
	private TextView currentTimeView;
	/**
	* Reference to the total time text view used to show progress for the current track.
	*/
	private TextView totalTimeView;
	/**
	* Reference to the track title text view used to show track title.
	*/
	private TextView trackTitleView;
	/**
	* Reference to the play button image button.
	*/
	private ImageButton playButton;
	/**
	* Reference to the pause button image button.
	*/
	private ImageButton pauseButton;

	/**
	 * Title reported for analytics, read from the same string resource that onCreate puts in the
	 * toolbar.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio259478_activity_title);
	}

	/**
	 * Fixed type label for analytics; getEventName builds its lower-case event name from the same
	 * literal.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Reports false to the base activity for custom window colour; the controls here are tinted by
	 * applyColorTheme instead.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	* Display rotation when the activity was created.
	*/
	private int displayRotation = -1;
	/**
	* Text resource ID used for the default title.
	*/
	int defaultTitleResId = -1;
	/**
	 * -1 means no permission request pending. pendingTrackIndex holds the playlist position of
	 * the track the request is for.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Starting tint colours, replaced by applyColorTheme in onCreate and again whenever
	 * onToolbarSwatchReady delivers toolbar colours.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Each of these four flags gates both the matching context menu entry in onCreateTrackMenu and
	 * the matching handler in onContextItemSelected; all start true and no code in this class
	 * changes them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When true, onCreateOptionsMenu keeps the share item and pins it to the toolbar; when false
	 * the item is removed from the menu.
	 */
	private boolean shareButtonEnabled = true;
	/**
	 * Toggled on every blinker tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Reused toast, so that a new message replaces the one currently shown.
	private Toast toast = null;
	/**
	* Binding state of the AudioService.
	*/
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and cleared in onStop, so a second onStart or a
	 * playTrackAt call does not bind again while a connection is still pending.
	 */
	private boolean serviceBindRequested = false;
	/**
	* Handler to run code on the foreground thread.
	*/
	private final Handler mainHandler = new Handler();
	/**
	* List of classes in this activity's Andromo parent hierarchy.
	*/
	@Override
	public String[] getParentClassNamesArray() {
		// String array resource holding the class names of the parent chain for this screen.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, passing this activity and the fixed key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		// Adds nothing to the default back handling.
		super.onBackPressed();
	}

	/**
	 * Called from the track info loaders when metadata is ready, and from the fallback paths in
	 * onPrepareDialog. It clears the in-progress task and item first, then posts the dialog work
	 * to mainHandler so it runs on the UI thread whatever thread called it. The progress dialog
	 * (id 3) is removed and the info dialog (id 2) is shown, with its fields filled from the
	 * values stored here by onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final AudioTrack result) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					// Metadata counts only when it is non-null and is not the value returned by
					// AudioTrack.empty(), which the fallback paths pass when nothing could be
					// read.
					if (result != null && result != AudioTrack.empty()) {
						String newline = System.getProperty("line.separator");
						// With a song title from the stream, the title becomes the item title, a
						// blank line, then the song; for example "Radio" and "News" give
						// "Radio\n\nNews" on a platform whose line separator is "\n".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines from the stream statistics: online or offline
						// depending on whether status is non-zero, current and unique listeners,
						// peak listeners, maximum listeners and bitrate, each formatted by its
						// string resource.
						trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// This path never supplies artist, album or year; onPrepareDialog hides the
					// rows whose text is empty, so only title, stream statistics and description
					// can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly loaded info box always opens scrolled to the top; a non-zero value
					// only comes from saved instance state.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}
	/**
	 * True only for a non-null URI that differs from lastFailedUrl; null gives false. For example,
	 * with lastFailedUrl null any stream URI gives true. onPrepareDialog uses it to decide between
	 * fetching stream metadata and showing the info box at once with empty metadata.
	 */
	private boolean isNewFailedUrl(String uri) {
		return (uri == null ? false : !uri.equals(lastFailedUrl));
	}
	/**
	 * Both buttons share one click listener, which must switch on the button argument; dismissing
	 * with back or a touch outside goes to the cancel listener instead, so callers clear their
	 * pending state in both places.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Shows exactly one of the play and pause buttons. The playing flag only counts when the
	 * service is playing this playlist, so playback of another playlist shows the play button
	 * here. The buttons are looked up lazily and cached in their fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores the
	 * enum name under REPEAT_MODE in the shared preferences file that getSavedRepeatMode reads.
	 * commit() writes synchronously, so the next read sees the new value. A null or empty message
	 * means no toast, which the options menu uses.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * SHUFFLE only tints the current drawable with the active colour; any other mode also resets
	 * the plain shuffle icon and uses the inactive colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
		final ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (playlistMode) {
				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service
	 * playlist is reshuffled only when its order differs from the local one, for example not when
	 * both are the same object after onServiceConnected adopted the service instance, so one list
	 * is not shuffled twice. With no local playlist the service list is always reshuffled. The
	 * mode is stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE
			&& (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, ALL_TRACKS the plain icon in the active colour; any other value falls back to
	 * the OFF look.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	* Hands the given playlist to the service, carrying over the current track and playback state
	* from the service's playlist when both hold the same tracks.
	*/
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Compares against the field playlist; the receiver callers assign the new
				// playlist to that field before calling, so newPlaylist is usually that same
				// object. When the service's list is not equal to it but also not the same
				// playlist, the method returns without handing anything over, and the service
				// keeps what it is playing.
				if (!servicePlaylist.isEqualTo((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Recovers the track the service is really playing when the service's own
					// index is unset or points at a different item. For example, if the service
					// plays an item that sits at index 2 of the new list, indexOf gives 2; when
					// identity lookup fails, the URI lookup is tried; with no current item the
					// index becomes -1.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// untouched.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copies the service's playback state so rows built from the new playlist show the
				// right state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached whenever the service is bound and newPlaylist is non-null, including when
			// the service has no playlist yet; resumePosition 0 means playback does not resume
			// mid-track.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, the item
	 * not a live stream, and for ringtones a phone device. Only then is SetRingtoneService started
	 * with the item, the playlist folder and the ringtone type. type must be one of the three
	 * RingtoneManager constants, since getRingtoneTypeName throws for anything else.
	 */
	private void setRingtoneFromItem(int position, int type) {
		String sdcardState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Looks the view up once and caches it; quietly does nothing when the layout has no such view.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * Polls the service for the current position and mirrors it on the seek bar and current-time
	 * text. A position of -1 means none is known; the text then shows "0:00" and the bar gets the
	 * value as is, which ProgressBar clamps to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reschedules itself one second later only while the service is playing,
						// so polling stops by itself on pause or stop; posting through the seek
						// bar runs it on the UI thread.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Lazily looks up and caches the current-time view, as setTotalTimeText does.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Plays track index of the local playlist through the service. The local cursor moves first,
	 * so the playlist handed over already points at the chosen track. resumePosition = 0
	 * makes the track start from the beginning. Needs playlistView, since the item is read from
	 * its adapter; with no adapter or no service, only the local index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			// The explicit intent names the service's own class and play action and carries the
			// chosen index; startService keeps the service running on its own, independent of this
			// activity's binding.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio259478.this, audioService.getClass());
			serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the cached view makes the next updateSeekBar set the title again, since it
			// only writes the title when trackTitleView is null.
			trackTitleView = null;
			// When not bound yet, binding with the same intent leads to onServiceConnected, which
			// calls updateSeekBar; when already bound the bar is refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	/**
	 * A tint of -1 means take the text colour of the toolbar theme; any other value is used
	 * directly. The inactive colour is derived from the active one by the theme helper, or equals
	 * it when no toolbar theme is set. Play, pause, previous, next and the time and title texts
	 * get the active colour; the shuffle and repeat indicators get the inactive colour, which
	 * their update methods later change per mode.
	 */
	private void applyColorTheme(int tint) {
		if (tint == -1) {
			int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeId));
			}
		} else {
			activeColor = tint;
		}
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarThemeId), activeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}
	/**
	 * Reuses a single Toast, so a fast series of messages replaces the visible text instead of
	 * queuing one toast per call; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names used in error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
			default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
	 * onCreate reapplies it after recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds an expander playlist carrying the playlist id, the saved shuffle and repeat modes and
	 * this class name, stores it as the manager's loaded playlist, then starts the EXPAND action
	 * with the resource array ids and file name. SAVE_AFTER_EXPANDING asks the manager to write
	 * the result to the JSON file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * and the refresh progress shown here stays until hideRefreshAction.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259478_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id as the playlist built from resources in onCreate.
		expander.id = "Audio259478/playlist_738428_647135_259478";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedPlaylistMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();
		Audio259478_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259478_track_files);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259478_track_titles);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259478_track_descriptions);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259478_track_types);
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio259478_playlist.json");
		intent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, passing this activity as both the track select and track
	 * menu listener; later calls only swap the playlist into the existing adapter. The list then
	 * scrolls to the row stored by savePlaybackPosition in this activity's own preferences,
	 * defaulting to 0.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259478));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				int listIndex = state.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// The condition groups as stopped, or paused on a different playlist; in either case
			// track 0 is started. The flag is cleared afterwards so the restore runs at most once.
			if (pendingPlaylistRestore && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrackAt(0);
				}
				pendingPlaylistRestore = false;
			}
		}
	}

	/**
	* Listen for the broadcast messages sent by the AudioService.
	*/
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		/**
		* Implements BroadcastReceiver method. Called when a broadcast is received for an intent
		* that has been registered. This is used to get information about the service state and current
		* track, which are published by the service as the state changes.
		* @param context Context of the receiver.
		* @param intent Received broadcast intent.
		*/
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// playback started from another playlist leaves these controls alone.
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE");
					intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
					// The state name must match a PlaybackState constant; valueOf throws
					// IllegalArgumentException for an unknown name and NullPointerException for a
					// missing one.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// While preparing, the title comes from the service, the pause button
						// shows, blinking stops and progress reads zero.
						case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						// On stop the title is blanked unless it already shows the "no track"
						// text, which is left in place.
						case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						// updateSeekBar also sets the bar's maximum and starts progressUpdater.
						case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						break;
						case Paused:
						updatePlayPauseButtons(false);
						startTimeBlinking();
						break;
						default:
						break;
					}
					// Rows are redrawn after every state change so the playing row reflects the
					// new state.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED".equals(action)) {
					// Update the seek bar and time text from the position.
					if (seekBar != null) {
						// The position is in the same units as the bar's maximum, which
						// updateSeekBar takes from the service's duration.
						int position = intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String timeStr = TimeFormat.format(position);
						setCurrentTimeText(timeStr);
					}
				} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the "no track" string. A non-empty text is blanked
					// when the service is stopped and the title is not already "no track",
					// matching the Stopped case above.
					String nowPlayingText = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED".equals(action)
						&& "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	* Receiver for broadcasts of the AudioCacheService.
	*/
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	* Listen for the broadcast messages sent by the SetRingtoneService.
	*/
	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	* Listen for the broadcast messages sent by the PlaylistManager.
	*/
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		/**
		* Implements BroadcastReceiver method. Called when a broadcast is received for an intent
		* that has been registered. This is used to get information when the PlaylistManager finishes or fails.
		* @param context Context of the receiver.
		* @param intent Received broadcast intent.
		*/
		@Override
		public void onReceive(Context context, Intent intent) {
			// The manager reports loading, expanding, saving and failures here; a loaded or
			// expanded playlist is read through the manager's static getter rather than from the
			// intent.
			String action = intent.getAction();
			if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, because it compares the service's list with
				// the old playlist: the service only takes the new list when it is bound and has
				// no playlist or the same playlist as before.
				boolean updateServicePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateServicePlaylist = false;
				}
				// The saved shuffle and repeat modes override whatever modes were stored with the
				// loaded playlist.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				Playlist loadedPlaylist = Audio259478_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Asks the manager to write the adopted playlist back to the JSON file.
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					// The seek bar and blinking state are refreshed because the service may
					// already be paused on this playlist.
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlinking();
					}
				}
			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager cannot load a stored playlist, the playlist is expanded from
				// the resource arrays instead.
				expandPlaylist();
			} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as for a loaded playlist, but without saving, since
				// expandPlaylist already asked the manager to save after expanding; the refresh
				// progress is hidden whether or not a playlist came back.
				boolean updateServicePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateServicePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				Playlist loadedPlaylist = Audio259478_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
						hideRefreshAction();
						break;
						default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Collapses the refresh action view and drops any pending request to show progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * When the options menu is not built yet the request is remembered in showRefreshProgress;
	 * onCreateOptionsMenu replays it, and the flag is also saved across recreation.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		} else {
			showRefreshProgress = true;
		}
	}

	/**
	 * Needs both the timer and the view; the view is made visible again since a blink tick may
	 * have left it hidden.
	 */
	private void stopTimeBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Started for the paused state by the broadcast receivers and by onServiceConnected.
	 */
	private void startTimeBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Also looks up the seek bar when it was cleared, for example after onStop.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The common gate for this screen: false when the service is not bound, the playlist is not
	 * loaded, or the service holds a different playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears the field. When the service
	 * plays this playlist, the bar is enabled; once the track is prepared, its maximum is the
	 * duration and its progress and time texts mirror the service, and polling starts while
	 * playing. Otherwise the bar is disabled. The change listener is set again on each call,
	 * replacing the previous one.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek; the programmatic setProgress calls made by
						// the poller and receivers arrive with fromUser false, so they never feed
						// back into seekTo.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// Buttons follow the live service state each time the bar is refreshed.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default; a stored name that is not a ShuffleMode
	 * constant makes valueOf throw. The fallbacks to the playlist, the service and SEQUENTIAL
	 * apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Same pattern for REPEAT_MODE with OFF as the default; the fallback chain is used only
	 * without a preferences object.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the accepted age; onCreate passes
	 * 0 or 86,400,000 ms (24 × 60 × 60 × 1000, one day). The result comes back as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(final long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.action.LOAD", null, Audio259478.this, Audio259478_PlaylistManager.class);
		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio259478_playlist.json");
		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}
	/**
	 * The playlist is handed to the manager through its static setter before the SAVE action
	 * starts, so the service saves the current object.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.action.SAVE", null, Audio259478.this, Audio259478_PlaylistManager.class);
		serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME", "Audio259478_playlist.json");
		Audio259478_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}
	/**
	 * Stores the first fully visible row so refreshPlaylistView can scroll back to it.
	 * NO_POSITION, for example with an empty list, is stored as 0. The player state and current
	 * index are written too when a playlist exists.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}



	/**
	* Start and bind to AudioService. This is used so that the Activity can issue player commands
	* and subscribe to service broadcasts to get updates.
	*/
	private ServiceConnection playerConnection = new ServiceConnection() {
		/**
		* Implements ServiceConnection method -- Called when a connection to the Service has been established,
		* with the IBinder of the communication channel to the Service. Once the connection has been
		* established, we can get a reference to the bound AudioService.
		* @param className Component name of the Service with which the client has made a connection.
		* @param service IBinder of the communication channel to the Service.
		*/
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance; the seek bar and pause
			// blinking are brought up to date at once.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is given this playlist without
				// auto-play, so binding alone does not start sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service's instance of the same playlist.
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (pendingPlaylistRestore) {
					playTrackAt(0);
					pendingPlaylistRestore = false;
				}
			}
			// Indicators are taken from the saved preferences, not from the service.
			updateShuffleIndicator(getSavedPlaylistMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		/**
		* Implements ServiceConnection method -- Called when a connection to the Service has
		* been lost.
		* @param className Component name of the Service for which the connection was lost.
		*/
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when a connection to the Service has been established, with
		// the IBinder of the communication channel to the Service.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once connected, the cache service is asked for the cache stored in the file
			// "Audio259478_cache.dat".
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			String fileName = "Audio259478_cache.dat";
			cacheService.requestCache(fileName);
		}

		// Called when a connection to the Service has been lost.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The cache handle is dropped together with the connection.
			dataCache = null;
		}
	};
	/**
	* Checks the cache state of the playlist's tracks in the background.
	*/
	final class CacheRefreshTask
	extends AsyncTask {
		/**
		 * Must point at the owning activity before execute; doInBackground reads its playlist and
		 * services from the worker thread.
		 */
		Audio259478 activity;
		/**
		* Implements AsyncTask method -- Perform a task on a background thread.
		* @param args Object array of arguments.
		* @return Boolean telling whether any cache state was changed.
		*/
		@Override
		protected final Object doInBackground(Object[] args) {
			// Walks the playlist and brings each track's cache record in line with the files on
			// disk and with the service's playback state, returning whether anything changed so
			// onPostExecute can redraw the list.
			boolean changed = false;
			// Mark the current item as STREAMING, PLAYING or PAUSED and stop any other item that is
			// still marked as playing. Cached files that no longer exist or should not be kept are
			// marked as not cached.
			if (activity.playlist != null && activity.cacheService != null) {
				// The cache settings are read once per run and apply to every track.
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, the empty item stands in for the current item,
					// so no track here is treated as current.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// Checks isCancelled on every iteration, so onStop's cancel ends the walk
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = AudioItem.areSame(item, currentItem);
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								boolean cacheExists = false;
								if (activity.cacheService != null && uri != null && uri.length() > 0) {
									String cachePath = activity.cacheService.getFilePath(uri);
									File file = new File(cachePath);
									cacheExists = file.exists();
								}
								// The cached flag is dropped unless the file still exists and
								// caching is enabled: a file present with caching on keeps the
								// flag, a missing file or caching turned off clears it.
								boolean removeDownload = (cacheExists && keepCache) ? false : true;
								if (removeDownload) {
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued track starts downloading only with auto-download on, and
							// only when it is cacheable and not a live stream.
							if (cacheState == CacheItem.CacheState.QUEUED && autoDownload) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
							|| cacheState == CacheItem.CacheState.STREAMING)
							&& (!playingThisPlaylist || !isCurrentItem)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track is marked STREAMING or PLAYING depending on how the
						// service plays it, or PAUSED; a stopped service leaves its record as it
						// is.
						if (playingThisPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; playback states are
					// left as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								boolean cacheExists = false;
								if (activity.cacheService != null && uri != null && uri.length() > 0) {
									String cachePath = activity.cacheService.getFilePath(uri);
									File file = new File(cachePath);
									cacheExists = file.exists();
								}
								boolean removeDownload = (cacheExists && keepCache) ? false : true;
								if (removeDownload) {
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed because the raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}
		@Override
		protected final void onCancelled() {
		}
		/**
		* Refreshes the list on the UI thread when any cache state was changed.
		* @param result Result from the task's doInBackground() method.
		*/
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; the list is redrawn only when something changed and the task
			// was not cancelled.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// Layout holding the playlist view, the music controls stub and the ad container used in
		// onCreate.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds share text: the title followed by the non-empty artist, album and year in
	 * parentheses, then the URI for remote items. For example title "Song", artist "A", no album
	 * and year "2001" give "Song (A, 2001)". With no title the URI is used, or an empty string.
	 * The result is always passed through the listening_to string resource.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				} else {
					nowPlayingText = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				if (showArtist || showAlbum || showYear) {
					title += " (";
					if (showArtist) {
						title += artist;
						if (showAlbum) {
							title += ", " + album;
						}
						if (showYear) {
							title += ", " + year;
						}
					} else if (showAlbum) {
						title += album;
						if (showYear) {
							title += ", " + year;
						}
					} else if (showYear) {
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
				nowPlayingText = title;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/************************************************************************************
	Menu Methods.
	************************************************************************************/

	/**
	* Handle click events for the music controls.
	*/
	@Override
	public void onClick(View view) {
		// Play hands this playlist to the service each time and starts the current index from the
		// beginning, or index 0 when no playlist is loaded. Pause and stop are forwarded as
		// service actions.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist; otherwise
				// they just move the local cursor and redraw the rows without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles against the saved mode, not the indicator, so the preference is the
				// single source of the current mode.
				if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
	* Handle click events for the main context menu.
	*/
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the track position as their item id and the action as their
		// group id, as added in onCreateTrackMenu. Any matched group reports the item handled,
		// even when its flag or checks made it do nothing; an unknown group goes to the base
		// class.
		boolean handled = false;
		int position = item.getItemId();
		AudioItem audioItem = null;
		Intent intent = null;
		// NO_POSITION (-1) marks an item that does not belong to a track.
		if (position == RecyclerView.NO_POSITION) {
			handled = super.onContextItemSelected(item);
		} else {
			switch(item.getGroupId()) {
				case 1:
				// Ringtone can only be set on phones
				if (ringtoneAllowed) {
					// Setting a sound first needs the write-settings permission; when it is
					// missing the system settings step runs first and onActivityResult continues
					// with the storage step, otherwise the storage step starts at once. The group
					// number doubles as the request code.
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
				case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
				case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
				case 4: {
					if (shareAllowed) {
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// Falls back to a message naming the app when the built text is
								// empty.
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Remembers the item and shows the progress dialog; onPrepareDialog for id
						// 3 then starts the loader that eventually calls showTrackInfo.
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
				case 11: {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// The third argument differs between groups 11 and 12, matching
								// the AUTOPLAY extra true and false used when the cache service is
								// not bound and the request goes through an intent instead.
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent serviceIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent serviceIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				case 13:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				case 14:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				case 16:
				// Pause and stop act only when this track is the current one in the service's copy
				// of this playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				case 18: {
					// Reset the playing position of the track.
					if (audioService != null && playlist != null) {
						boolean refreshList;
						// Resetting the current track also seeks the player to 0; for any other
						// track only the stored cache progress is cleared, which needs the cache
						// service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(position), 0);
							}
							refreshList = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
							refreshList = true;
						} else {
							refreshList = false;
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
				default:
				// Returns directly, so handled is not forced to true for groups handled by the
				// base class.
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		return handled;
	}

	/**
	* Handle click events for playlist view.
	*/
	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes, such as NO_POSITION, are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	/**
	* Implements PlaylistAdapter.OnTrackMenuListener method -- Called when the context menu is ready to be created.
	* @param menu Menu being created.
	* @param index Index of the track that the context menu is being created for.
	*/
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		// Builds the long-press menu for one track; the group id selects the action and the item
		// id carries the track index that onContextItemSelected reads back. Track info is offered
		// only when the item exists; ringtone also requires a phone device.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && isPhoneDevice()) {
			// Ringtone can only be set on phones
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
	/**
	* Returns false only for a device that reports having no phone radio.
	*/
	private boolean isPhoneDevice() {
		// A missing TelephonyManager counts as a phone.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the toolbar only when enabled. The refresh item is kept only
		// when needRefreshAction is set, and any pending request to show refresh progress is
		// replayed once the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareButtonEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	* Handle click events for options menu.
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// goto_current_track always shows the "no current track" message. Refresh saves the list
		// position before expanding. Repeat items need a loaded playlist, otherwise they fall
		// through to the base class.
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			case R.id.share: {
				String message = "";
				// With a prepared service the message comes from its now-playing text plus the URI
				// of a remote item; otherwise from the local current item; when still empty it
				// names the app.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			// Shuffle items leave handled false, so the item is also passed to the base class
			// after the mode is set.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			default:
			handled = false;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, checking the shuffle and repeat entries that match the
		// saved preferences.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int checkedId;
				switch (repeatMode) {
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
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each tick applies the current blink state to the time text and then flips it; nothing
	 * changes while the view is not looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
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

	/************************************************************************************
	Main methods.
	************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The music controls live in a ViewStub that is inflated here before any control lookup;
		// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio259478_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// All six control buttons send clicks to onClick in this activity.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audio259478.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio259478.this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio259478.this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio259478.this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio259478.this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio259478.this);
		}
		// The layout must contain this RecyclerView; several methods read its adapter without a
		// null check.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultTitleResId == -1) {
			defaultTitleResId = AppInfo.getAppNameResId(this);
		}
		boolean showingInfo = false;
		// Restores the track info dialog state, the last failed stream URL, the title text and the
		// refresh flags saved by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingInfo = showingTrackInfo || (gettingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingPlaylistRestore = false;
		// When the manager is still working, for example across recreation, no new load is
		// started; its broadcast will deliver the playlist, and an ongoing expansion shows refresh
		// progress.
		if (Audio259478_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio259478_track_types, R.array.Audio259478_track_files);
			}
			if (Audio259478_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// An expandable playlist is loaded from the saved JSON file; a saved copy up to a day
			// old is accepted, or 0 while track info is being restored. A plain playlist is built
			// at once from the resource arrays with the saved modes.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio259478_track_types, R.array.Audio259478_track_files);
			if (playlistExpandable) {
				// Accept a saved playlist up to a day old, unless track info is being restored.
				needRefreshAction = true;
				loadPlaylistFile(showingTrackInfo || showingInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio259478/playlist_738428_647135_259478";
				Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio259478_track_files, R.array.Audio259478_track_titles, R.array.Audio259478_track_descriptions, R.array.Audio259478_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedPlaylistMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation at creation time is recorded in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Initial tint from the toolbar theme; onToolbarSwatchReady may apply another one later.
		applyColorTheme(-1);
	}
	/**
	 * First step of setting a sound on devices that need it: the pending group and track are
	 * stored, and after the user confirms, the system write-settings screen for this package opens
	 * with request code 0x32 (50). Declining or cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int playlistIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = playlistIndex;
		// Explain why the permission is needed before opening the system settings screen.
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan"));
						startActivityForResult(intent, 0x32);
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}
	/**
	* Check if the app has permission to write settings (API 23 or better).
	*/
	private boolean canWriteSettings() {
		// Before API 23 the permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Second step: needs WRITE_EXTERNAL_STORAGE. requestCode 1, 2 or 3 is the context menu group
	 * and picks ringtone, notification or alarm. pendingTrackIndex holds the track position. When
	 * the permission is already granted, the sound is set at once and the pending values are
	 * cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int playlistIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = playlistIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If permission is denied previously, let the user know that saving the ringtone requires it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode at click time, so
								// onRequestPermissionsResult receives the group number.
								ActivityCompat.requestPermissions(Audio259478.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission was previously granted. Set the track as a ringtone.
			switch (requestCode) {
				case 1:
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
				default:
				break;
			}
			// The pending values are cleared after setting the sound directly; the asynchronous
			// paths clear them in onRequestPermissionsResult or the dialog listeners.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the ringtone, notification and alarm groups; the sound is
		// set only on a grant. The pending values are cleared afterwards for every request code.
		switch (requestCode) {
			case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only an expandable playlist is refreshed when returning to the screen: an EXPANDED status
	 * expands again and a SAVED status reloads the file if it is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio259478_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	/**
	 * Binds with the START action once per start, guarded by the two binding flags. Each receiver
	 * is registered only when its field is null; onStop unregisters and clears all three.
	 * updateSeekBar runs before the connection exists, which leaves the bar disabled until
	 * onServiceConnected refreshes it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START", null, Audio259478.this, AudioService.class);
            serviceIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259478.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		// 0x32 is the code used when opening the write-settings screen; a grant continues with the
		// storage step, a refusal clears the pending request.
		if (requestCode == 0x32) {
			// Back from changing permission
			if (canWriteSettings()) {
				// Permission has been granted
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dialog 2 is the track info box, built once with an inflated view whose fields
	 * onPrepareDialog fills on every show; OK or cancel clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running info task and removes the
	 * dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.audio_context_menu_track_info).
			setView(trackInfoView).
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			break;
			case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			break;
			default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The info task is cancelled here; the service binding was already released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Dialog 2 fills each row from the stored fields, hiding heading, divider and text together
	 * when the text is empty. Dialog 3 starts the loader that fits the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
			(new Runnable() {
					public final void run() {
						if (showingTrackInfo && trackInfoView != null) {
							TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
							if (titleView != null) {
								if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
									titleView.setText(trackInfoTitle);
								} else {
									titleView.setText(getString(R.string.track_has_no_title));
								}
							}
							View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
							View artistDivider = trackInfoView.findViewById(R.id.artist_line);
							TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
							if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
								if (artistHeading != null) {
									artistHeading.setVisibility(View.VISIBLE);
								}
								if (artistDivider != null) {
									artistDivider.setVisibility(View.VISIBLE);
								}
								if (artistView != null) {
									artistView.setText(trackInfoArtist);
									artistView.setVisibility(View.VISIBLE);
								}
							} else {
								if (artistHeading != null) {
									artistHeading.setVisibility(View.GONE);
								}
								if (artistDivider != null) {
									artistDivider.setVisibility(View.GONE);
								}
								if (artistView != null) {
									artistView.setVisibility(View.GONE);
								}
							}
							View albumHeading = trackInfoView.findViewById(R.id.album_heading);
							View albumDivider = trackInfoView.findViewById(R.id.album_line);
							TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
							if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
								if (albumHeading != null) {
									albumHeading.setVisibility(View.VISIBLE);
								}
								if (albumDivider != null) {
									albumDivider.setVisibility(View.VISIBLE);
								}
								if (albumView != null) {
									albumView.setText(trackInfoAlbum);
									albumView.setVisibility(View.VISIBLE);
								}
							} else {
								if (albumHeading != null) {
									albumHeading.setVisibility(View.GONE);
								}
								if (albumDivider != null) {
									albumDivider.setVisibility(View.GONE);
								}
								if (albumView != null) {
									albumView.setVisibility(View.GONE);
								}
							}
							View yearHeading = trackInfoView.findViewById(R.id.year_heading);
							View yearDivider = trackInfoView.findViewById(R.id.year_line);
							TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
							if (trackInfoYear != null && trackInfoYear.length() > 0) {
								if (yearHeading != null) {
									yearHeading.setVisibility(View.VISIBLE);
								}
								if (yearDivider != null) {
									yearDivider.setVisibility(View.VISIBLE);
								}
								if (yearView != null) {
									yearView.setText(trackInfoYear);
									yearView.setVisibility(View.VISIBLE);
								}
							} else {
								if (yearHeading != null) {
									yearHeading.setVisibility(View.GONE);
								}
								if (yearDivider != null) {
									yearDivider.setVisibility(View.GONE);
								}
								if (yearView != null) {
									yearView.setVisibility(View.GONE);
								}
							}
							View shouctastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
							View shouctastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
							TextView shouctastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
							if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
								if (shouctastHeading != null) {
									shouctastHeading.setVisibility(View.VISIBLE);
								}
								if (shouctastDivider != null) {
									shouctastDivider.setVisibility(View.VISIBLE);
								}
								if (shouctastView != null) {
									shouctastView.setText(trackInfoShoutcast);
									shouctastView.setVisibility(View.VISIBLE);
								}
							} else {
								if (shouctastHeading != null) {
									shouctastHeading.setVisibility(View.GONE);
								}
								if (shouctastDivider != null) {
									shouctastDivider.setVisibility(View.GONE);
								}
								if (shouctastView != null) {
									shouctastView.setVisibility(View.GONE);
								}
							}
							View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
							View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
							TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
							if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
								if (descriptionHeading != null) {
									descriptionHeading.setVisibility(View.VISIBLE);
								}
								if (descriptionDivider != null) {
									descriptionDivider.setVisibility(View.VISIBLE);
								}
								if (descriptionView != null) {
									descriptionView.setText(trackInfoDescription);
									descriptionView.setVisibility(View.VISIBLE);
									// Scrolling is posted so it runs after the text is laid out;
									// scrolling at once would be limited by the old content
									// height.
									final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
									if (scrollView != null) {
										scrollView.post(new Runnable() {
												public final void run() {
													scrollView.scrollTo(0, trackInfoScrollY);
												}
											});
									}
								}
							} else {
								if (descriptionHeading != null) {
									descriptionHeading.setVisibility(View.GONE);
								}
								if (descriptionDivider != null) {
									descriptionDivider.setVisibility(View.GONE);
								}
								if (descriptionView != null) {
									descriptionView.setVisibility(View.GONE);
								}
							}
						}
					}
				}).run();
			break;
			case 3: {
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					// Live streams fetch stream metadata from the URL only when it differs from
					// lastFailedUrl; otherwise the info box opens at once with empty metadata.
					if (item.type.isLiveStream()) {
						if (isNewFailedUrl(item.uri)) {
							gettingTrackInfoItem = item;
							TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(AudioTrack result) {
										showTrackInfo(item, result);
									}
								};
							Downloader metadataTask = new Downloader(new Audio259478$16(this, item));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, AudioTrack.empty());
						}
					} else {
						gettingTrackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(AudioTrack result) {
									showTrackInfo(item, result);
								}
							};
						// Asset tracks are opened from the assets folder, prefixed with the
						// playlist folder when set: folder "audio" and URI "a.mp3" give
						// "audio/a.mp3", while an empty folder gives "a.mp3". Other tracks are
						// read through the local metadata task.
						if (item.isAsset()) {
							AssetInfoLoader assetTask = new AssetInfoLoader(new Audio259478$17(this, item));
							trackInfoTask = assetTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException ioe) {
								// When the asset cannot be opened, the info box still opens with
								// empty metadata.
								ioe.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
											public final void run() {
												showTrackInfo(item, AudioTrack.empty());
											}
										});
								}
							}
						} else {
							LocalMetadataTask mediaTask = new LocalMetadataTask(new Audio259478$17(this, item));
							trackInfoTask = mediaTask;
							mediaTask.execute(new String[]{item.uri});
						}
					}
				} else if (mainHandler != null) {
					mainHandler.post(new Audio259478$19(this));
					Runnable dismissOnly = new Runnable() {
							public final void run() {
								removeDialog(3);
							}
						};
				}
				break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause sets the
		// flag back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	* Save activity state.
	* @param out Bundle in which the state is saved.
	*/
	@Override
	public void onSaveInstanceState(Bundle out) {
		// The keys mirror those read in onCreate. The scroll offset is read from the live dialog
		// view, and only while the info box is showing.
		super.onSaveInstanceState(out);
		if (gettingTrackInfoItem != null) {
			out.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		out.putString("LastBad7Html", lastFailedUrl);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	/**
	* Remove services' connections.
	*/
	@Override
	protected void onStop() {
		// An expandable playlist is saved unless the manager is already saving. The cache task is
		// cancelled, the service unbound and the receivers unregistered, clearing the flags and
		// fields that onStart checks. The cached views are cleared so they are looked up again
		// after a restart.
		super.onStop();
		if (playlistExpandable && !Audio259478_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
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
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position so the next refreshPlaylistView can restore it.
		savePlaybackPosition();
		configChanging = false;
	}
	@Override
	protected void onToolbarSwatchReady(int titleColor, int statusBarColor) {
		// A titleColor of -1 means no colour was provided and the controls' background is left
		// unchanged; statusBarColor -1 makes applyColorTheme fall back to the toolbar theme's text
		// colour.
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(statusBarColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
