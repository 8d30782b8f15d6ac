/*
 * Shows an audio playlist with play, pause, previous, next, shuffle and repeat controls, and
 * drives a bound player service plus an optional cache service. The playlist is either built
 * straight from resource arrays or obtained from a playlist-manager service, which loads a saved
 * file or expands the arrays and reports back by broadcast. The resulting list becomes
 * currentPlaylist and is handed to the player service. Shuffle and repeat modes persist in shared
 * preferences and are mirrored into both the activity's list and the service's list. Playback UI
 * reacts only while the activity's list is the one the service holds (isPlaylistActive), and
 * per-track context actions set sounds, share, show track info through dialogs 3 and 2, and manage
 * cached downloads.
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
 * Receives clicks from the control buttons wired in onCreate, plus the playlist adapter's
 * row-selection and row-menu callbacks; refreshAdapter passes this activity to the adapter three
 * times so it can fill those roles.
 */
public class Audio259584 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener,
					PlaylistAdapter.OnTrackMenuListener {
	
	// Static variables
	private static boolean enabled = true;
	/**
	 * A single helper shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Holds the last dominant toolbar color reported to onToolbarSwatchReady, which also paints
	 * the control bar with it.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
	 * under "StatusText", and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy. It is null until binding
	 * completes, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop; a null value means the receiver
	 * is not registered, which keeps a second onStart from registering it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tracks whether cacheConnection is connected; it is reset on disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. Cache actions call it directly when present and fall back to
	 * starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Same register-in-onStart, unregister-in-onStop pattern as audioServiceReceiver.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop so no refresh finishes against a stopped activity.
	 */
	private CacheRefreshTask refreshTask;
	/**
	 * Inflated by onCreateDialog(2). onPrepareDialog fills its rows, and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;

    // Track info
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. Each is saved and restored through the
     * instance state, so a dialog open across recreation keeps its text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. Non-null means a fetch is pending; it is saved as
     * a parcelable so onCreate can treat track info as pending after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata loader. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata download failed. While a stream's uri equals it,
     * dialog 3 skips the download and shows the item's own info. It is volatile, so a write made
     * on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it gates the
	 * load, expand and save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshAdapter call starts track 0 and then clears
	 * the flag; onCreate resets it to false.
	 */
	private boolean needsRefresh;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;

	// Widgets
	protected RecyclerView recyclerView;
	/**
	 * Kept so saveListPosition can read the first fully visible row and refreshAdapter can scroll
	 * back to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item whose action view is expanded to show progress. It is null before
	 * onCreateOptionsMenu runs and whenever the refresh action is disabled.
	 */
	private MenuItem refreshItem;

	// UI state cache
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;
    
    // Dialog state
    boolean showingTrackInfo;

	// Playlist
    private Playlist currentPlaylist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle cacheHandle;

    // Text, progress and player state
 	private SeekBar seekBar;
	/**
	 * Both time labels are looked up lazily by setCurrentTime and setTotalTime the first time they
	 * are needed.
	 */
	private TextView currentTimeView, totalTimeView;
	/**
	 * Nulled in playTrack and onStop. updateProgress only refreshes the title while this is null,
	 * so nulling it forces the next update to fetch the service's now-playing text.
	 */
	private TextView trackTitleView;
	/**
	 * Looked up lazily; updatePlayButtons keeps exactly one of the two visible when both exist.
	 */
	private ImageButton playButton, pauseButton;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it, and the share
	 * fallbacks use it.
	 */
	int appInfoCode = -1;
	/**
	 * Type (1 ringtone, 2 notification, 3 alarm) and track index of a sound request waiting on a
	 * permission; -1 in either means nothing is pending.
	 */
	private int pendingType = -1, pendingIndex = -1;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so each new message replaces the text of the previous one.
	 */
	private Toast toast = null;
	/**
	 * Translucent white until applyColors derives real colors from the toolbar theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF, 
			inactiveColor = 0xDFFFFFFF;
	/**
	 * The enabled flags decide which context-menu and share entries appear; bindRequested prevents
	 * onStart from binding again while a bind is in flight.
	 */
	private boolean serviceBound = false, bindRequested = false, ringtoneEnabled = true,
			notificationEnabled = true, alarmEnabled = true, 
			shareEnabled = true, shareMenuEnabled = true, blinkOn = false;
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * activity; loader callbacks use it to reach that thread before touching dialogs.
     */
    private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	// Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
	
	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
	    	// The binder carries a reference to the service instance, which is unwrapped and cast
	    	// here.
	    	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	    	serviceBound = true;
			
			// Update UI with current playback state
			updateProgress();
			// A service that is already paused gets the blinking time label right away.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			// Reconciles the two lists. If the service holds a non-empty copy of the same
			// playlist, the service's copy wins and the adapter shows it. If the service has no
			// tracks, the activity's list is handed over. A different non-empty list on the
			// service is left alone.
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						// Set current list and current item from Service
						currentPlaylist = servicePlaylist;
						// Every place that hands a playlist to the service also resets
						// resumePosition, and most also reset the auto-play flag. Keep these resets next
						// to any new setPlaylist call.
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						
						// Update UI list adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service holds nothing playable, so this activity's list becomes the
					// service's list without starting playback.
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
			
				// A pending refresh starts from the first track once a list is in place.
				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
			// The icons follow the stored preference values, not the service's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
		  	// Only the flag changes; audioService keeps its reference until onDestroy.
		  	serviceBound = false;
	    }
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		
	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
	    	// Same binder unwrapping as the player connection.
	    	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	    	cacheBound = true;
		  	// Asks the cache service to use this screen's own cache file.
		  	cacheService.requestCache("Audio259584_cache.dat");
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
	    	cacheBound = false;
		  	// The cache handle belongs to the connection and is dropped with it.
		  	cacheHandle = null;
	    }
	};

	// Blink timer that shows and hides the current time label
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
		@Override
		public final void run() {
			// Each run flips the label's visibility, so repeated runs make it blink; blinkOn
			// records which state comes next.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
		
	    @Override
	    public final void run() {
	    	// Copies the service position into the seek bar and time label. It reposts itself one
	    	// second later only while the service is playing, so pausing or stopping ends the
	    	// loop.
	    	if (audioService != null) {
	    		if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means none is available; the label then shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Schedule another progress update in 1 second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
	    }
	};

	/**
	 * Builds the "listening to" text for an item. A title gets a bracket of album, artist and
	 * year, skipping empty parts; remote items also get their uri appended after a space. Example:
	 * title "Intro", album "Live", artist "Band", no year, local item gives "Intro (Live, Band)".
	 * An empty title falls back to the uri alone, and a null item gives an empty insert.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
    	if (item != null) {
        	if (item.title != null && item.title.length() > 0) {
		    	nowPlayingText = item.title;
		    	String album = item.album;
	 			boolean hasAlbum = album != null && album.length() > 0; 
		    	String artist = item.artist;
	 			boolean hasArtist = artist != null && artist.length() > 0; 
		    	String year = item.year;
	 			boolean hasYear = year != null && year.length() > 0; 
	 			// The bracket is added only when at least one of the three parts is non-empty, so
	 			// a bare title has no empty "()".
	 			if (hasAlbum || hasArtist || hasYear) {
	 				nowPlayingText += " (";
	 				if (hasAlbum) {
	 					nowPlayingText += album;
	 					if (hasArtist) {
	 						nowPlayingText += ", " + artist;
	 					}
	 					if (hasYear) {
	 						nowPlayingText += ", " + year;
	 					}
	 				} else if (hasArtist) {
	 					nowPlayingText += artist;
	 					if (hasYear) {
	 						nowPlayingText += ", " + year;
	 					}
	 				} else if (hasYear) {
	 					nowPlayingText += year;	
	 				}
	 				nowPlayingText += ")";
	 			}
	 			if (item.isRemote()) {
	 				if (nowPlayingText.length() > 0) {
	 					nowPlayingText += " "; 
	 				}
	 				nowPlayingText += item.uri;
	 			}
        	} else if (item.uri != null && item.uri.length() > 0) {
	 			nowPlayingText = item.uri;
	 		}
    	}
		// The result is always wrapped in the listening_to string, even when nowPlayingText is
		// empty.
		return getString(R.string.listening_to, nowPlayingText);
	}

	// Sets an item as the ringtone, notification sound or alarm sound
	private void setSoundWithPermission(int requestType, int trackIndex) {
		// The pending values are stored first because the dialog buttons and
		// onRequestPermissionsResult run later and need to know which track and sound type to
		// apply.
		pendingType = requestType;
		pendingIndex = trackIndex;

		// Verify that we have "write external storage" permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {

			// If we don't have "write external storage", see if we need to show a rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The user previously declined, so a rationale dialog is shown; only its positive
				// button goes on to request the permission.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							// Handle the user's response
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {

									// Ask for "write external storage" permission
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the sound type (1 to 3), which
										// onRequestPermissionsResult switches on to pick the sound
										// type.
										ActivityCompat.requestPermissions(Audio259584.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;

									// Clear the pending type and index
									case DialogInterface.BUTTON_NEGATIVE:
									// Negative, or any other button value, abandons the request.
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							// Clear the pending type and index
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});

			// Otherwise, ask for permission
			} else {
				// No rationale is needed, so the system prompt is shown directly, using the sound
				// type as the request code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}

		// We have "write external storage" permission
		} else {
			// Permission is already held, so the sound is set at once and the pending request is
			// cleared.
			switch (requestType) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	// Asks the playlist manager to load the saved playlist if it is not older than maxAge
	private void startPlaylistLoad(long maxAge) {
		// Asks the playlist manager to load the saved playlist file no older than maxAge
		// milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
		// PLAYLIST_NOT_LOADED broadcasts, and the latter starts an expansion.
		Intent loadIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.action.LOAD",
			null, this, Audio259584_PlaylistManager.class);
	 	loadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
	 			"Audio259584_playlist.json");
	 	loadIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
	 			maxAge);
	 	startService(loadIntent);
	}

	// Fills the track info fields from the item and its stream metadata
	private void setTrackInfo(AudioItem item, AudioTrack result) {
		// AudioTrack.empty() is compared by reference and treated like no metadata.
		if (result != null && result != AudioTrack.empty()) {
			// When metadata arrived, the stream's song title goes under the item title after a
			// blank line. Example: item "Radio" and song "Tune" give "Radio", an empty line, then
			// "Tune".
			String newline = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Cache a formatted block string
			trackInfoShoutcast = new StringBuilder()
					.append(result.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			// With no metadata, only the item's own title is shown and the status row is hidden by
			// its empty text.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared on this path, so dialog 2 hides those rows for
		// stream items.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

    /**
     * Can be called from loader callbacks. It clears the pending task and item at once, so a state
     * save made in between no longer counts the fetch as pending.
     */
    void showTrackInfo(final AudioItem item, final AudioTrack result) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		// Return to GUI thread
		if (handler != null) {
			// The dialog calls are posted to the handler's thread. Dialog 3 (progress) is removed
			// before dialog 2 (info) is shown.
			handler.post(new Runnable() {
				
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, result);

			        // Update and show the dialog
			        trackInfoScrollY = 0;
			        showingTrackInfo = true;
			        showDialog(2);
			        differsFromLastHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE only recolors the existing drawable, while SEQUENTIAL and any other value reset the
	 * drawable and dim it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to both lists. The activity's list is reshuffled when switching to
	 * SHUFFLE. The service's list is reshuffled only when its order differs from the activity's
	 * list (or there is no activity list), so two copies of one playlist keep the same order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			currentPlaylist.shuffle();
    		}
		}
		Playlist playlistOnService = audioService != null ? audioService.getPlaylist() : null;
		if (playlistOnService != null) {
			playlistOnService.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (currentPlaylist == null || !playlistOnService.hasSameOrder(currentPlaylist))) {
				playlistOnService.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
    	
    	// Store mode in preferences
    	SharedPreferences preferences = getSharedPreferences(
    			"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", shuffleMode.name());
	    		editor.commit();
    		}
    	}
    	
    	// Show the message
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

	/**
	 * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
	 * and differ only in color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				default:
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter, the activity's list through its field, and the
	 * name is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		
		// Store mode in preferences
    	SharedPreferences preferences = getSharedPreferences(
    			"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
	    		editor.putString("REPEAT_MODE", repeatMode.name());
	    		editor.commit();
    		}
    	}
    	
    	// Show the message
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

	/**
	 * One click listener serves both buttons and tells them apart by the which value, so callers
	 * switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	// Support methods
	private void updatePlayButtons(boolean isPlaying) {
		// Ignore Play/Playing when the playlist is not active
		isPlaying = isPlaying && isPlaylistActive();
		
		// Update visibility of Play and Pause buttons in the main layout
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the cache service has a file on disk for the given uri
	private boolean isCachedFileAvailable(String uri) {
		// False without a connected cache service or with an empty uri; otherwise it checks that
		// the file at the path the cache service reports exists on disk.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	private boolean differsFromLastHtml(String uri) {
		// True for a non-null uri that is not the last failed stream uri; a null uri gives false.
		return uri != null && !uri.equals(lastBadHtml); 
	}

	// Shows a dialog when "write system settings" permission is needed
	private void setSoundWithWriteSettings(int requestType, int trackIndex) {
		// The write-settings grant comes back through onActivityResult with request code 50, which
		// then resumes setSoundWithPermission with these pending values.
		pendingType = requestType;
		pendingIndex = trackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				// Handle the user's response
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {

						// Ask for "write system settings" permission
						case DialogInterface.BUTTON_POSITIVE: {
							Intent grantPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							grantPermissionIntent.setData(
									Uri.parse("package:com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan"));
							startActivityForResult(grantPermissionIntent, 50);
						} break;

						// Clear the pending type and index
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {

				// Clear the pending type and index
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}

	// Hands the given playlist to the player service, keeping its current track and state
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// When the service has no list yet, the code skips straight to setPlaylist.
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds something other than currentPlaylist, the
				// incoming list must be the same playlist or nothing is handed over at all.
				if (!servicePlaylist.isEqualTo((Object) currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item matches what the service is
					// playing; otherwise the playing item is searched in the new list, first as an
					// item and then by uri. Example: the playing uri sits at position 4 of the
					// reloaded list, so index becomes 4.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = playlist.indexOf(playingItem);
							if (index == -1) {
								index = playlist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new list records the service's current state so the list and controls
				// reflect it.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			// The playing track is kept, and the resume position is reset with the hand-over.
			audioService.resumePosition = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Created with empty text once; later calls only change the text and show it
				// again.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Derives the active and inactive control colors and paints the controls with them. A
	 * suggestedColor of -1 means no swatch, so the toolbar theme's text color is used when a theme
	 * exists; otherwise activeColor keeps its previous value.
	 */
	private void applyColors(int suggestedColor) {

		// Find the toolbar theme
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

		// Find the color to use for active elements
		if (suggestedColor == -1) {

			// Get a color from the toolbar theme, if any
			if (toolbarTheme != 0) {
				activeColor = ThemeAttributes.getTextColor(
						ThemeAttributes.getThemedContext(this, toolbarTheme));

			}
		} else {

			// Use the actual dominant color of the toolbar
			activeColor = suggestedColor;
		}

		// Derive the inactive color from the active color
		inactiveColor = activeColor;
		// Without a toolbar theme, the inactive color equals the active color.
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttributes.getInactiveColor(
					ThemeAttributes.getThemedContext(this, toolbarTheme), activeColor);
		}

		// Apply the color to controls
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleLabel = (TextView) findViewById(R.id.track_title);
		if (titleLabel != null) {
			titleLabel.setTextColor(activeColor);
		}
		TextView currentLabel = (TextView) findViewById(R.id.time_current);
		if (currentLabel != null) {
			currentLabel.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat toggles get the inactive color here, and the mode updaters recolor
		// them when a mode is active.
		ImageView shuffleToggle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null) {
			shuffleToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatToggle = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			repeatToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeLabel = (TextView) findViewById(R.id.time_total);
		if (timeLabel != null) {
			timeLabel.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and a telephony device for ringtones. Each failure shows its own long toast. On success,
	 * SetRingtoneService gets the item, its playlist folder and the RingtoneManager type, and
	 * reports back through SetRingtoneReceiver's broadcasts.
	 */
	private void setAsSound(int trackIndex, int soundType) {

		// Check if external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	if (currentPlaylist != null) {

        		// Get the selected item, if any
        		AudioItem currentItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
        		if (currentItem != null) {
        			
        			// Don't try to run this on live streams
        			if (currentItem.type.isLiveStream()) {
	            		// getSoundTypeName names the requested sound in the message; an unknown
	            		// type would throw here.
	            		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        			
            		// A device without telephony can't have a ringtone
        			} else if (!isTelephonyDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                	// Set the item as a ringtone, notification sound or alarm sound
        			} else {
        				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
    	            	setRingtoneIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_ITEM",
    	            			currentItem);
    	            	setRingtoneIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.AUDIO_FOLDER",
    	            			currentPlaylist.folder);
    	            	setRingtoneIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_TYPE",
    	            			soundType);
    	            	startService(setRingtoneIntent);
        			}
        			
        		} else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
	}
	
	private void setTotalTime(String timeText) {
		// Looked up once and reused; a missing view makes the call a no-op.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * Selects a track and starts it in the player service. The activity's current index moves even
	 * when no service is bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (currentPlaylist != null) {
			
			// Save position at the selected track
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		
    	// Start the track in the player service
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter at the same index, so the adapter must be showing
		// currentPlaylist; with no adapter or no service, nothing plays.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			
			// Set the new current playlist in the player service
			audioService.setPlaylist(currentPlaylist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
	
			// Play the selected track
    		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX",
	    			trackIndex);
	    	startService(playIntent);
	    	
	    	// Forces updateProgress to re-read the now-playing title for the new track.
	    	trackTitleView = null;
		
	    	// Binding uses the same play intent. When a bind is already requested,
	    	// onServiceConnected refreshes the UI; a bound service is refreshed right away.
	    	if (!serviceBound) {
	    		bindRequested = true;
	    		bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    	} else {
	    		updateProgress();
	    	}
		}
	}
	
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	private void setTrackTitle(String text) {
		// Stored before the view lookup so the text is still saved with the instance state when
		// the view is missing.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Launch the service that creates a new playlist by expanding the starting
	 * playlist.
	 */
	private void expandPlaylist() {
    	// The expander below seeds the manager's current playlist with this screen's id, modes and
    	// class name before the service reads the resource arrays. SAVE_AFTER_EXPANDING makes it
    	// write the result to the same file that startPlaylistLoad reads.
    	Intent expandIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.action.EXPAND",
    			null, getApplicationContext(), Audio259584_PlaylistManager.class);
    	
    	// Get the repeat and shuffle modes and the activity class name
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio259584/playlist_738428_647135_259584";
    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
    	expander.className = getClass().getName();
    	Audio259584_PlaylistManager.setCurrentPlaylist(expander.build());
    	
    	// Starting playlist files, titles, etc.
    	expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILES_RES_ID",
    			R.array.Audio259584_track_files);
    	expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TITLES_RES_ID",
    			R.array.Audio259584_track_titles);
    	expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    			R.array.Audio259584_track_descriptions);
    	expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    			R.array.Audio259584_track_types);
    	expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
    			"Audio259584_playlist.json");
    	expandIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    			true);
    	startService(expandIntent);
    	
		// The refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
		// it.
		showRefreshItem();
	}

	/**
	 * Shows the current playlist in the list and restores the saved list position.
	 */
	private void refreshAdapter() {
		// The first call creates the adapter for currentPlaylist; later calls only swap the list
		// so the adapter instance is kept.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this, currentPlaylist,
								R.layout.audio_list_row_audio259584));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}
			
			// Restore the list's saved position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        	if (preferences != null) {
	        	// Restores the row saved by saveListPosition, or 0 when nothing was saved.
	        	int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
	        		layoutManager.scrollToPosition(listIndex);
	        	}
        	}
			
			// A pending refresh plays track 0 only when the service is stopped, or paused on a
			// different playlist; && binds tighter than ||, so a stopped service plays regardless
			// of which list it holds. The flag is cleared either way.
			if (needsRefresh && currentPlaylist != null && audioService != null) {
				boolean listsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !listsMatch) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	// Reads the RepeatMode value from SharedPreferences
	private Playlist.RepeatMode getRepeatMode() {
		// Returns the stored repeat mode, defaulting to OFF. valueOf either returns a constant or
		// throws IllegalArgumentException for an unknown stored name, so the fallback below runs
		// only when no preferences object is returned.
		Playlist.RepeatMode currentRepeatMode = null;
		
		SharedPreferences preferences = getSharedPreferences(
				"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
    		currentRepeatMode = Playlist.RepeatMode.valueOf(
    				preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	}
    	
    	// Populate with current value from the loaded Playlist, the Service or the default value
    	if (currentRepeatMode == null) {
    		if (currentPlaylist != null) {
    			currentRepeatMode = currentPlaylist.repeatMode;
    		} else if (audioService != null) {
    			currentRepeatMode = audioService.getRepeatMode();
    		} else {
    			currentRepeatMode = Playlist.RepeatMode.OFF;
    		}
        }
        
		return currentRepeatMode;
	}

	// Reads the ShuffleMode value from SharedPreferences
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
		Playlist.ShuffleMode currentShuffleMode = null;
		
		SharedPreferences preferences = getSharedPreferences(
				"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
    		currentShuffleMode = Playlist.ShuffleMode.valueOf(
    				preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
    	
    	// Populate with current value from the loaded Playlist, the Service or the default value
    	if (currentShuffleMode == null) {
    		if (currentPlaylist != null) {
    			currentShuffleMode = currentPlaylist.shuffleMode;
    		} else if (audioService != null) {
    			currentShuffleMode = audioService.getShuffleMode();
    		} else {
    			currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
        }
        
		return currentShuffleMode;
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the list's
	 * player state and current track, into this activity's own preferences.
	 */
	private void saveListPosition() {
    	if (layoutManager != null) {

        	// Get the first visible item index
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (listIndex == RecyclerView.NO_POSITION) {
    			listIndex = 0;
    		}
        	
        	// Store it in Preferences
        	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	    	if (preferences != null) {
	        	SharedPreferences.Editor editor = preferences.edit();
	        	if (editor != null) {
	        		editor.putInt("listIndex", listIndex);
		        	
		        	if (currentPlaylist != null) {
		        		editor.putString("playerState", currentPlaylist.playerState.name());
		        		editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());	
		        	}
		        	
		        	// Commit the edits
		        	editor.commit();
	        	}
	    	}
	    }
	}
	
	private boolean isPlaylistActive() {
		// True only when the service is bound, a list exists and the service holds the same
		// playlist; the controls and broadcasts key off this check.
		return (audioService != null && currentPlaylist != null && 
				currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before API 23 the settings permission needs no runtime grant, so it counts as held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean isTelephonyDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A device with no TelephonyManager counts as a phone; otherwise any phone type other than
		// NONE does.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void showRefreshItem() {
		// Before the menu exists there is no item to expand, so the request is recorded and
		// onCreateOptionsMenu replays it.
		if (refreshItem != null) {
	    	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {

			// Keep a record that we need to start the animation when the action bar is initialized
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the deferred request too, so a later menu creation does not show stale progress.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the progress UI from the service. The seek bar is looked up on every call and is
	 * enabled only while this screen's playlist is active; its maximum is the track duration.
	 */
	private void updateProgress() {
		
		// Get the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				// Until the service is prepared, the bar sits at 0 and the times keep their old
				// text.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormat.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					
					// Start the progress updates while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
		        
				// Add listener for track seeking
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only on the active playlist; the time label
						// follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
                    }

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
	            });
	            
    			// Update Play/Pause buttons
    			updatePlayButtons(audioService.isPlaying());
	        } else {
            	// Another playlist is playing, or none, so seeking is disabled.
            	seekBar.setEnabled(false);
	        }
		}
	}
	
	/**
	 * Passes the list through the manager's static current playlist, then starts the SAVE action,
	 * which writes the file that startPlaylistLoad reads.
	 */
	private void savePlaylistFile() {
		// Save the current playlist in the Playlist manager
		Intent saveIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.action.SAVE",
				null, this, Audio259584_PlaylistManager.class);
		saveIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.FILENAME",
				"Audio259584_playlist.json");
		Audio259584_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indices from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Builds a row's context menu. The group id encodes the action and the item id the track
	 * index, and onContextItemSelected decodes both. Example: long-pressing row 3 adds (1, 3) for
	 * the ringtone, (2, 3) for the notification sound, and so on.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int currentItem) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(currentItem)) {
			// Information
			AudioItem item = currentPlaylist.getItem(currentItem);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry appears only when the row has an item; otherwise the header falls
				// back to a generic title.
				menu.add(6, currentItem, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone
			if (ringtoneEnabled && isTelephonyDevice()) {
				menu.add(1, currentItem, 0, R.string.audio_context_menu_ringtone);
			}

			// Notification
			if (notificationEnabled) {
				menu.add(2, currentItem, 0, R.string.audio_context_menu_notification_sound);
			}
			
			// Alarm sound
			if (alarmEnabled) {
				menu.add(3, currentItem, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			// Share
			if (shareEnabled) {
				menu.add(4, currentItem, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio259584_activity_title);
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
		// The "material" argument is passed through to the shared helper.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Handles results returned from the system
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code setSoundWithWriteSettings uses when it opens the system settings page.
		if (requestCode == 50) {

			// Check if write settings was granted
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setSoundWithPermission(pendingType, pendingIndex);
				}
			} else {

				// Otherwise, clear the pending type and index
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		// Called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the activity's list to the service and plays its current index (0 without
			// a list) with player type 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Set the new current playlist in the player service
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					
					// Tell the service to play the current item
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TRACK_INDEX",
							currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
	        } else if (viewId == R.id.pause) {
				if (audioService != null) {
		        	// Tell the service to pause the current stream
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
	        } else if (viewId == R.id.stop) {
				if (audioService != null) {
		        	// Tell the service to stop the current stream
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
	        } else if (viewId == R.id.prev) {
				// With the active list, previous and next go to the service; otherwise only the
				// selection in the activity's list moves and the rows are redrawn, without
				// starting playback.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
		    	} else if (currentPlaylist != null) {
	    			currentPlaylist.previous();
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
			    		adapter.notifyDataSetChanged();
	    			}
	    		} else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
	        } else if (viewId == R.id.next) {
	        	if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
		    	} else if (currentPlaylist != null) {
	    			currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
			    		adapter.notifyDataSetChanged();
	    			}
	    		} else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
	        } else if (viewId == R.id.indicator_shuffle) {
	    		// Shuffle toggles between the two modes, read from preferences.
	    		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
	    					getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
	    					getString(R.string.audio_shuffle_is_off));
	    		}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
	    		// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	    		switch (currentRepeatMode) {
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

	/**
	 * Decodes a context-menu choice: the item id is the track index and the group id is the
	 * action. An item id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;
        if (id != -1) {
            switch (item.getGroupId()) {
            case 1:
            	// Groups 1 to 3 are ringtone, notification and alarm. Without write-settings
            	// rights, the settings-page flow runs first; otherwise the storage-permission step
            	// runs directly.
            	if (ringtoneEnabled) {
                	if (canWriteSettings()) {
						setSoundWithPermission(1, id);
					} else {
						setSoundWithWriteSettings(1, id);
					}
                }
                break;
            case 2:
            	if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, id);
					} else {
						setSoundWithWriteSettings(2, id);
					}
                }
                break;
            case 3:
            	if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, id);
					} else {
						setSoundWithWriteSettings(3, id);
					}
                }
                break;
            case 4:
            	if (shareEnabled) {
        	    	Intent sendIntent;
        			if (currentPlaylist != null) {
        				AudioItem selectedItem = currentPlaylist.getItem(id);
        				if (selectedItem != null) {
        					String playingText = getNowPlayingText(selectedItem);
        					// Shares the row's now-playing text, or the listening_to text with the
        					// app name when that text is empty, as plain text.
        					String shareText = playingText.length() == 0
        							? getString(R.string.listening_to, AppInfo.getAppName(this, appInfoCode))
        							: playingText;
        					
        					// Create an intent to share this item
        					sendIntent = new Intent(Intent.ACTION_SEND);
        					sendIntent.setType("text/plain");
        					sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        				} else {
        		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        					sendIntent = null;
        				}
        			} else {
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        				sendIntent = null;
        			}
                	if (sendIntent != null) {
        		    	startActivity(sendIntent);
        			}
            	}
            	break;
            case 6:
                // Group 6 records the item and shows progress dialog 3; onPrepareDialog for that
                // dialog starts the metadata fetch.
                if (currentPlaylist != null) {
					AudioItem trackItem = currentPlaylist.getItem(id);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
                break;
            // Groups 11 and 12 download a cacheable, non-live item; 11 asks for auto-play and 12
            // does not. Without a connected cache service, the same request goes out as a DOWNLOAD
            // intent.
            case 11:
            	if (currentPlaylist != null) {
	            	AudioItem trackItem = currentPlaylist.getItem(id);
	    			if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
	            		if (cacheService != null) {
	            			cacheService.download(trackItem.uri, false, true);
	            		} else {
	            			Intent cacheIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD",
	          		                null, getApplicationContext(), AudioCacheService.class);
	            			cacheIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI",
	            					trackItem.uri);
	            			cacheIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY",
	            					true);
	          		        startService(cacheIntent);
	            		}
		    			getEventName();
		    			getActivityTitleForAnalytics();
	    			}
            	}
            	break;
            case 12:
            	if (currentPlaylist != null) {
	            	AudioItem trackItem = currentPlaylist.getItem(id);
	    			if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
		    			if (cacheService != null) {
	            			cacheService.download(trackItem.uri, false, false);
	            		} else {
	            			Intent cacheIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DOWNLOAD",
	          		                null, getApplicationContext(), AudioCacheService.class);
	            			cacheIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI",
	            					trackItem.uri);
	            			cacheIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY",
	            					false);
	          		        startService(cacheIntent);
	            		}
	    			}
            	}
            	break;
            // Group 13 cancels the item's download and needs a connected cache service.
            case 13:
            	if (currentPlaylist != null && cacheService != null) {
	            	AudioItem trackItem = currentPlaylist.getItem(id);
	    			if (trackItem != null) {
	    				// Cancel the current download
	            		cacheService.cancelDownload(trackItem.uri);
	    			}
            	}
    			break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            	playTrack(id);
            	getEventName();
            	getActivityTitleForAnalytics();
                break;
            case 15:
            	playTrack(id);
            	getEventName();
            	getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop, but only when the chosen row is the current track of
            // the active list.
            case 16:
            	if (audioService != null && currentPlaylist != null
            			&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
		    		audioService.resumePosition = 0;
		    		audioService.setAutoPlay(false);
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
            	break;
            case 17:
            	if (audioService != null && currentPlaylist != null
            			&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
		    		audioService.resumePosition = 0;
		    		audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
            	break;
            // Group 18 rewinds. The current track of the active list seeks the player to 0 and
            // clears the cached position; any other row only clears its cached position, which
            // needs the cache service. Rows are redrawn when something changed.
            case 18:
            	if (audioService != null && currentPlaylist != null) {
	            	boolean updateUI;
	    			if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
	    				
	    				// Rewind the current selection to second 0
			    		audioService.resumePosition = 0;
			    		audioService.setAutoPlay(false);
		    			audioService.seekTo(0);

		    			// Also reset the cached position
		    			if (cacheService != null) {
		    				cacheService.setProgress(currentPlaylist.getItemUri(id), 0);
		    			}
	    				updateUI = true;
	    			} else if (cacheService != null) {
	    				cacheService.setProgress(currentPlaylist.getItemUri(id), 0);
	    				updateUI = true;
	    			} else {
	    				updateUI = false;
	    			}
	    			if (updateUI) {
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
	    			}
            	}
                break;
            // Group 19 deletes the item's cached file, directly or through a DELETE intent.
            case 19:
            	if (currentPlaylist != null) {
	            	AudioItem trackItem = currentPlaylist.getItem(id);
	    			if (trackItem != null) {
	    				// Remove the item and delete its file
	            		if (cacheService != null) {
	            			cacheService.deleteItem(trackItem.uri);
	            		} else {
	            			Intent cacheIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCache.action.DELETE",
	          		                null, getApplicationContext(), AudioCacheService.class);
	            			cacheIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI",
	            					trackItem.uri);
	          		        startService(cacheIntent);
	            		}
	    			}
            	}
            	break;
            default:
            	// Unknown groups return here and skip the handled flag below.
            	return super.onContextItemSelected(item);
			}
            handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Builds the controls, restores saved state, and chooses where the playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Set the toolbar text
 		setToolbarTitle(R.string.Audio259584_activity_title);

 		// Inflate the music controls
		ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
	        // -1 is View.NO_ID, so the inflated controls keep their own layout id instead of
	        // taking a new one.
	        view.setInflatedId(-1);
            if (view.inflate() == null) {
            	view.setVisibility(View.GONE);
            }
        }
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
        
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Required before the lookup chains below; recyclerView is dereferenced without a null
        // check throughout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		if (appInfoCode == -1) {
			appInfoCode = AppInfo.getAppNameResId(this);
		}
		// True after recreation when a metadata fetch was under way or the info dialog was open.
		boolean trackInfoPending;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys must match the ones onSaveInstanceState writes, including "LastBad7Html" as
			// spelled.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = trackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Scroll position of dialog (only used if dialog is actually showing)
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	// Restore toolbar state
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	trackInfoPending = false;
        }
        
        needsRefresh = false;
        
        // A load already running, for example across a rotation, is not started again; its
        // broadcast will still arrive at the receiver registered in onStart.
        if (!Audio259584_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio259584_track_types, R.array.Audio259584_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load an existing playlist if available (any age while track info is pending or showing)
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
	        	// A playlist that needs no expansion is built straight from the four resource
	        	// arrays with the stored modes and shown at once.
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        	expander.id = "Audio259584/playlist_738428_647135_259584";
	        	Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
	        			R.array.Audio259584_track_files, R.array.Audio259584_track_titles,
						R.array.Audio259584_track_descriptions, R.array.Audio259584_track_types);
	        	loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	        	loadedExpander.shuffleMode = getShuffleMode();
	        	loadedExpander.repeatMode = getRepeatMode();
	        	loadedExpander.className = getClass().getName();
	        	currentPlaylist = loadedExpander.build();

	        	// Show the new selection in the list
	        	refreshAdapter();
			}
        } else {
        	// On a fresh start during a running load, the expandable flags are recomputed; after
        	// recreation they came from the saved state.
        	if (savedInstanceState == null) {
    			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
    					R.array.Audio259584_track_types, R.array.Audio259584_track_files);
        	}
			// An expansion in progress keeps the refresh progress visible.
			if (Audio259584_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
        }
        
        // Set the stream type that is adjusted by the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Show an advertisement banner
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Remember the display's rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Remembers the display rotation when one is available.
		if (display != null) {
			rotation = display.getRotation(); 
		}
		
		// -1 means no swatch yet, so theme colors are used until onToolbarSwatchReady supplies
		// one.
		applyColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null); 
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					// Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops
					// restoring the dialog.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this); 
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
	            public final void onCancel(DialogInterface dialogInterface) {
	            	// Cancelling progress cancels the loader and removes dialog 3 so the next
	            	// request builds it fresh.
	            	if (trackInfoTask != null) {
	        			trackInfoTask.cancel(true);
	        			trackInfoTask = null;
	        			trackInfoItem = null;
	        			removeDialog(3);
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			
        // Inflate the menu to use in the action bar
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share menu only if enabled
        if (shareMenuEnabled) {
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

        // The refresh item is kept only when the playlist can be expanded, and a progress request
        // made before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            
            // Show the refresh progress if it was requested before the menu existed
            if (startProgressWhenReady) {
            	showRefreshItem();
        	}
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels an outstanding metadata fetch and drops the service reference; unbinding happens
		// earlier in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
					
        switch (item.getItemId()) {
            case R.id.goto_current_track:
				// This action only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
                break;
            // Refresh saves the list position, then re-expands the playlist from the resource
            // arrays.
            case R.id.refresh:
            	saveListPosition();
    			expandPlaylist();
    			getEventName();
    			getActivityTitleForAnalytics();
    	    	handled = true;
            	break;
            case R.id.repeat_mode_all:
	    		// The repeat menu entries act only when a playlist exists; otherwise they fall
	    		// through to the superclass.
	    		if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    			handled = true;
	    			break;
	    		}
	    		handled = false;
				break;
            case R.id.repeat_mode_off:
	    		if (currentPlaylist != null) {
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    			handled = true;
	    			break;
	    		}
	    		handled = false;
                break;
            case R.id.repeat_mode_single:
	    		if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    			handled = true;
	    			break;
	    		}
	    		handled = false;
				break;
            case R.id.share: {
    	    	String playingText = "";
    			// With a prepared service, the text comes from the service's now-playing title,
    			// skipped when it equals no_track, plus the uri of a remote item. Otherwise it
    			// comes from the activity's current item, and when both are empty it falls back to
    			// the app name.
    			if (audioService != null && audioService.isPrepared()) {
        			String track = audioService.getNowPlayingText();
        			if (track != null && track.length() > 0 &&
        					!track.equals(getString(R.string.no_track))) {
        				playingText = getString(R.string.listening_to, track);
        			}
					AudioItem playingItem = audioService.getCurrentItem();
        			if (playingItem != null && playingItem.isRemote()) {
        				if (playingText.length() > 0) {
        					playingText += " "; 
        				}
        				playingText += playingItem.uri;
        			}
    			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
        			playingText = getNowPlayingText(currentPlaylist.getCurrentItem());
        		}
    			String shareText = playingText.length() == 0
    					? getString(R.string.listening_to, AppInfo.getAppName(this, appInfoCode))
    					: playingText;
		    	
		    	// Create an intent to share this item
		    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    	sendIntent.setType("text/plain");
		    	sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		    	startActivity(sendIntent);
            	handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
	    		// The shuffle entries update the mode but report false, so the superclass also
	    		// sees them.
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		handled = false;
                break;
            case R.id.shuffle_mode_on:
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		handled = false;
                break;
            case R.id.stop:
    	    	if (audioService != null) {
    				// Tell the service to stop the current stream
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    	    	}
            	handled = true;
                break;
            default:
            	handled = false;
            	break;
        }
        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		// The list position is saved on every pause, so it survives the activity being closed.
		super.onPause();
		
		// Save the current list position when leaving this activity
		saveListPosition();
		
		// Reset retained configuration state
		retainingConfig = false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
        	// The rows are filled only while showingTrackInfo is set and the view exists.
        	if (showingTrackInfo && trackInfoView != null) {
            	TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            	if (titleView != null) {
            		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            			titleView.setText(trackInfoTitle);
            		} else {
            			// A missing title shows the track_has_no_title text instead of an empty
            			// line.
            			titleView.setText(getString(R.string.track_has_no_title));
            		}
            	}
            	
            	// Hide or show Artist
            	View heading = trackInfoView.findViewById(R.id.artist_heading);
            	View line = trackInfoView.findViewById(R.id.artist_line);
            	TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            	// Each optional row has a heading, a divider and a text view; all three are hidden
            	// together when the value is empty or null.
            	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            		if (heading != null) {
            			heading.setVisibility(View.VISIBLE);
            		}
            		if (line != null) {
            			line.setVisibility(View.VISIBLE);
            		}
            		if (artistView != null) {
            			artistView.setText(trackInfoArtist);
            			artistView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (heading != null) {
            			heading.setVisibility(View.GONE);
            		}
            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}
            		if (artistView != null) {
            			artistView.setVisibility(View.GONE);
            		}
            	}
            	
            	// Hide or show Album
            	heading = trackInfoView.findViewById(R.id.album_heading);
            	line = trackInfoView.findViewById(R.id.album_line);
            	TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            		if (heading != null) {
            			heading.setVisibility(View.VISIBLE);
            		}
            		if (line != null) {
            			line.setVisibility(View.VISIBLE);
            		}
            		if (albumView != null) {
            			albumView.setText(trackInfoAlbum);
            			albumView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (heading != null) {
            			heading.setVisibility(View.GONE);
            		}
            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}
            		if (albumView != null) {
            			albumView.setVisibility(View.GONE);
            		}
            	}
            	
            	// Hide or show Year
            	heading = trackInfoView.findViewById(R.id.year_heading);
            	line = trackInfoView.findViewById(R.id.year_line);
            	TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            	if (trackInfoYear != null && trackInfoYear.length() > 0) {
            		if (heading != null) {
            			heading.setVisibility(View.VISIBLE);
            		}
            		if (line != null) {
            			line.setVisibility(View.VISIBLE);
            		}
            		if (yearView != null) {
            			yearView.setText(trackInfoYear);
            			yearView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (heading != null) {
            			heading.setVisibility(View.GONE);
            		}
            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}
            		if (yearView != null) {
            			yearView.setVisibility(View.GONE);
            		}
            	}
            	
            	// Hide or show Shoutcast
            	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	line = trackInfoView.findViewById(R.id.shoutcast_line);
            	TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            		if (heading != null) {
            			heading.setVisibility(View.VISIBLE);
            		}
            		if (line != null) {
            			line.setVisibility(View.VISIBLE);
            		}
            		if (shoutcastView != null) {
            			shoutcastView.setText(trackInfoShoutcast);
            			shoutcastView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (heading != null) {
            			heading.setVisibility(View.GONE);
            		}
            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}
            		if (shoutcastView != null) {
            			shoutcastView.setVisibility(View.GONE);
            		}
            	}
            	
            	// Hide or show Description
            	heading = trackInfoView.findViewById(R.id.description_heading);
            	line = trackInfoView.findViewById(R.id.description_line);
            	TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            		if (heading != null) {
            			heading.setVisibility(View.VISIBLE);
            		}
            		if (line != null) {
            			line.setVisibility(View.VISIBLE);
            		}
            		if (descriptionView != null) {
            			descriptionView.setText(trackInfoDescription);
            			descriptionView.setVisibility(View.VISIBLE);
            			
            			final ScrollView scrollView =
            					(ScrollView) trackInfoView.findViewById(R.id.scrollview);
            			if (scrollView != null) {
	        	        	// The scroll is posted so it runs after the text has been laid out;
	        	        	// trackInfoScrollY is 0 for new info and the saved value after
	        	        	// recreation.
	        	        	scrollView.post(new Runnable() {
	        	        		
	        	        		@Override
	        	                public final void run() {
	        	                	scrollView.scrollTo(0, trackInfoScrollY);
	        	                }
	        	            });
            			}
        			}
            	} else {
            		if (heading != null) {
            			heading.setVisibility(View.GONE);
            		}
            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}
            		if (descriptionView != null) {
            			descriptionView.setVisibility(View.GONE);
            		}
            	}
        	}
        } else if (id == 3) {
        	// Dialog 3 starts the metadata fetch: Downloader for live streams, AssetInfoLoader for
        	// bundled assets, and LocalMetadataTask for everything else.
        	final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose last download failed skips the network and shows only the
					// item's own info.
					if (differsFromLastHtml(item.uri)) {
						trackInfoItem = item;
						Downloader.AudioLoadListener listener =
								new Downloader.AudioLoadListener() {
							
							@Override
							public void onAudioLoaded(AudioTrack result) {
								showTrackInfo(item, result);
							}
							
							@Override
							public void onLoadError(String url, int errorType) {
								// Recording the failed uri makes later info requests for this
								// stream skip the download.
								lastBadHtml = item.uri;
								// The failure is reported, then the item's own info is shown.
								handler.post(new Audio259584$19(Audio259584.this));
								showTrackInfo(item, AudioTrack.empty());
							}
						};
						// The loader runs with the stream uri, and its result reaches
						// showTrackInfo through the listener.
						Downloader htmlTask = new Downloader(listener);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, AudioTrack.empty());
					}
				} else {
					// Non-live items are read through a loader into the info dialog.
					trackInfoItem = item;
					TrackInfoListener listener =
							new TrackInfoListener() {
						
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							// Clears pending state and replaces the progress dialog with the info
							// dialog.
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);

							// Copy the metadata fields for the dialog
							trackInfoTitle = metadata.title;
							trackInfoAlbum = metadata.album;
							trackInfoArtist = metadata.artist;
							trackInfoYear = metadata.year;
							trackInfoShoutcast = "";
							// The description always comes from the playlist item, not from the
							// file's metadata.
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
						
						public void onDownloadFailed(Exception e) {
							trackInfoTask = null;
							trackInfoItem = null;
							// On failure, the progress dialog is removed on the handler's thread
							// and no info is shown.
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoLoader assetTask = new AssetInfoLoader(new Audio259584$17(this, item));
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = currentPlaylist.folder;
							// Asset paths are prefixed with the playlist folder when it is set.
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty
							// or null folder opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										new Audio259584$18(Audio259584.this, item).run();
									}
								});
							}
						}
					} else {
						LocalMetadataTask metadataTask = new LocalMetadataTask(new Audio259584$17(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						new Audio259584$19(Audio259584.this).run();
					}
				});
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens; an unknown repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle and repeat mode
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int menuId;
				switch (getRepeatMode()) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatMenuItem = subMenu.findItem(menuId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
			
		return super.onPrepareOptionsMenu(menu);
	}

	// Handles the results of permission requests
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound types setSoundWithPermission used as request codes; a grant
		// applies that sound to pendingIndex.
		switch (requestCode) {
			case 1:
				// Set the selected item as the ringtone if write permission was granted
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// Set the selected item as the notification sound if write permission was granted
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// Set the selected item as the alarm sound if write permission was granted
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared for every request code, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return to an expandable playlist, the manager's status decides the step: EXPANDED
		// re-expands, SAVED reloads a file up to 24 hours old, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio259584_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Save the fact that this object is being retained
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Saved only while a fetch is pending, so onCreate can tell a pending fetch from an idle
        // one.
        if (trackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        
        // Toolbar state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Get the player type preference
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the player service
		if (!serviceBound && !bindRequested) {
    		bindRequested = true;
			Intent bindIntent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
		
		// Register the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter =
                    new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
    		}
    	}
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
    		}
    	}
        
        // Update the progress seek bar
        updateProgress();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the current playlist unless a save is already in progress
		if (playlistExpandable && !Audio259584_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		
		// Unbind from the player
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Views are re-fetched after restart, and the title is re-read from the service.
		trackTitleView = null;
    	seekBar = null;
    	
    	hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// -1 means no swatch color; only the title color is then applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
    		if (audioControls != null) {
    			audioControls.setBackgroundColor(toolbarColor);
    		}
		}

    	// Change control colors to match the swatch
		applyColors(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}
	
	/**
	 * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither action
	 * changes any state in this activity.
	 */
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
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
	 * playlist, NOT_LOADED starts an expansion, and ERROR with an ERROR_EXPANDING status hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	
	    	boolean playerActive;
	    	Playlist.RepeatMode repeatMode;
	    	Playlist.ShuffleMode shuffleMode;
	    	if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_LOADED"
	    			.equals(action)) {
	    		
	    		// Make note if the player is active
	    		if (audioService == null || (audioService.getPlaylist() != null && 
	    				!audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
	    			playerActive = false;
	    		} else {
	    			playerActive = true;
	    		}
	    		
	    		// Get the modes from Preferences
	    		repeatMode = getRepeatMode();
	    		shuffleMode = getShuffleMode();
	    		
	    		// Get the newly loaded playlist
	    		Playlist newlyLoadedPlaylist = Audio259584_PlaylistManager.getCurrentPlaylist();
	    		// The loaded list takes the stored modes, syncs with the service, refreshes the
	    		// rows and icons, and is saved again.
	    		if (newlyLoadedPlaylist != null) {
	    			
        			currentPlaylist = newlyLoadedPlaylist;
        			currentPlaylist.repeatMode = repeatMode;
	    			currentPlaylist.shuffleMode = shuffleMode;
        			
        			// Update current selection and list
        			syncServicePlaylist(currentPlaylist);
        			refreshAdapter();
        			
        			// Update indicators
        			updateModeIcons();
        			
        			// Save current list
        			savePlaylistFile();
	    			
	    			// An active player is switched to the new list object.
	    			if (playerActive) {
	    				audioService.setPlaylist(currentPlaylist);
	    				audioService.resumePosition = 0;
	    			}
	    			
	        		updateProgress();
	        		// A paused active player gets the blinking time label.
	        		if (audioService != null && isPlaylistActive()
	        				&& audioService.getState() == AudioService.PlaybackState.Paused) {
    					if (blinkTimer != null) {
    						blinkTimer.start();
    					}
	    			}
	    		}
	    	} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	    			.equals(action)) {
	    		
	    		// Start expanding the playlist
	    		expandPlaylist();
	    	} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	    			.equals(action)) {
	    		
	    		// Make note if the player is active
	    		if (audioService == null || (audioService.getPlaylist() != null && 
	    				!audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
	    			playerActive = false;
	    		} else {
	    			playerActive = true;
	    		}
	    		
	    		// Get the modes from Preferences
	    		repeatMode = getRepeatMode();
	    		shuffleMode = getShuffleMode();
	    		
	    		// Get the newly expanded playlist
	    		Playlist newlyLoadedPlaylist = Audio259584_PlaylistManager.getCurrentPlaylist();
	    		if (newlyLoadedPlaylist != null) {
	    			
        			currentPlaylist = newlyLoadedPlaylist;
        			currentPlaylist.repeatMode = repeatMode;
	    			currentPlaylist.shuffleMode = shuffleMode;
        			
        			// Update current selection and list
        			syncServicePlaylist(currentPlaylist);
        			refreshAdapter();
        			
        			// Update indicators
        			updateModeIcons();
        			
        			if (playerActive) {
        				audioService.setPlaylist(currentPlaylist);
        				audioService.resumePosition = 0;
        			}
	    		}
	    		
    			// Hide the refresh progress
    			hideRefreshItem();
	    		
	    	} else if (!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.PLAYLIST_SAVED"
	    			.equals(action)
	    			&& "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.Audio259584.PlaylistManager.broadcast.ERROR"
	    			.equals(action)) {
	        	// The status extra holds a PlaylistStatus name; valueOf throws for any other
	        	// string.
	        	String statusCode = intent.getStringExtra(
	        			"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.PlaylistManager.extra.STATUS");
	        	if (statusCode != null) {
	        		switch (PlaylistStatus.valueOf(statusCode)) {
	        		case ERROR_EXPANDING:
		    			hideRefreshItem();
	        			break;
	        		default:
	        			break;
	        		}
	        	}
	    	}
	    }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
    	}
	}

	/**
	 * Applies the player service's broadcasts to the controls. Everything is ignored unless this
	 * screen's playlist is the one playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	
	    	if (isPlaylistActive()) {
		    	if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.STATE_CHANGED".equals(action)) {
		    		String stateString = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.STATE");
		    		intent.getIntExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.PLAYER_TYPE", 0);
		    		
	    			// The state extra holds a PlaybackState name; valueOf throws for any other
	    			// string, including null.
	    			switch (AudioService.PlaybackState.valueOf(stateString)) {
	    			// Preparing shows Pause, stops the blink and zeroes the progress.
	    			case Preparing:
	    				if (audioService != null) {
	    					setTrackTitle(audioService.getNowPlayingText());
		    			}
	    				
	    				updatePlayButtons(true);
		    			if (blinkTimer != null && currentTimeView != null) {
		    				blinkTimer.stop();
		    				currentTimeView.setVisibility(View.VISIBLE);
		    			}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
	    				break;
			    	
	    			// Stopped zeroes the progress, shows Play, and clears the title unless it
	    			// already shows no_track.
	    			case Stopped:
	    				if (seekBar == null) {
			    			seekBar = (SeekBar) findViewById(R.id.seekbar);
			    		}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
							
	    				updatePlayButtons(false);
		    			if (blinkTimer != null && currentTimeView != null) {
		    				blinkTimer.stop();
		    				currentTimeView.setVisibility(View.VISIBLE);
		    			}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
			    		break;
			    	
	    			// Playing rebuilds the progress UI, which also restarts the once-a-second
	    			// updates.
	    			case Playing:
	    				updateProgress();
	    				updatePlayButtons(true);
		    			if (blinkTimer != null && currentTimeView != null) {
		    				blinkTimer.stop();
		    				currentTimeView.setVisibility(View.VISIBLE);
		    			}
			    		break;
			    	
	    			// Paused shows Play and starts the blinking time label.
	    			case Paused:
	    				updatePlayButtons(false);
		    			if (blinkTimer != null) {
		    				blinkTimer.start();
		    			}
			    		break;

	    			default:
	    				break;
	    			}

			    	// Tell the list to redraw the visible rows
			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
		    	} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.POSITION_CHANGED".equals(action)) {
		    		// Position updates move the bar and time label directly.
		    		if (seekBar != null) {					
						int position = intent.getIntExtra(
								"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
		    		}
		    	} else if ("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    		String text = intent.getStringExtra(
		    				"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.NOW_PLAYING_TEXT");
		    		// Empty text shows no_track. While the service is stopped, non-empty text is
		    		// blanked unless the title already shows no_track.
		    		if (text == null || text.length() == 0) {
		    			text = getString(R.string.no_track);
		    		} else {
			    		if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
			    				statusText != null && !statusText.equals(getString(R.string.no_track))) {
			    			text = "";
			    		}
		    		}
		    		setTrackTitle(text);
		    	} else if (!"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.TRACK_CHANGED".equals(action)
		    			&& "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.broadcast.ERROR".equals(action)) {
		    		
		    		// Update the track title to show the error
		    		String message = intent.getStringExtra(
		    				"com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE");
		    		// Error broadcasts show their message in place of the title.
		    		if (message != null) {
		    			setTrackTitle(message);
		    		}
		    	}
	    	}
	    }
	}

	// Brings the cache state of the playlist items in line with the player and the files on disk
	final class CacheRefreshTask extends AsyncTask {
		Audio259584 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// With no playlist or no cache service, nothing changes and the result is false.
			if (activity.currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistActive = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// On an inactive playlist, the empty item stands in for "nothing playing" in
					// the comparisons below.
					AudioItem playingItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					changed = false;
					// The loop stops early when the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = AudioItem.areSame(item, playingItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record marked cached loses the flag when caching is disabled
								// or its file is gone.
								if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on, but
								// only if cacheable and not live; stale PLAYING or STREAMING
								// records on items not currently playing revert to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistActive || !isPlayingItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item's record takes the player's state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playlistActive && isPlayingItem) {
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
					}
				} else {
					// Without a player service, only the cached flags are checked.
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
									&& !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A change on a task that was not cancelled redraws the rows on the main thread.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
