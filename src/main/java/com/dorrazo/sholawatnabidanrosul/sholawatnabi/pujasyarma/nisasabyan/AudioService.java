/*
 * Background player that owns at most one MediaPlayer at a time. Control arrives as start intents
 * handled in onStartCommand, or as direct calls from bound screens. Every track change passes
 * through prepare, which releases the old player, moves the playlist index, announces the track
 * and prepares asynchronously; onPrepared then starts playback. All state changes go through
 * setState, which broadcasts STATE_CHANGED and starts or stops the position ticker. Completion
 * advances through the playlist, and errors or the end of the list stop the service. A playlist
 * must be set before play does anything but stop.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

/**
 * Plays the current item of a {@link Playlist} with a {@link MediaPlayer}: an asset of the
 * playlist's folder, or a file or URL. Screens bind it through {@link ServiceBinder} to read its
 * state, and start it with the actions of {@link #getPlayAction()} and the other getters. Changes
 * are broadcast as STATE_CHANGED, POSITION_CHANGED (every second while playing),
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The state names travel in the STATE extra, so renaming a constant changes what screens get. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * The position in milliseconds at which the next prepared track starts. It goes back to 0 once
     * applied.
     */
    public int resumePosition;

    /** When set, handing the service a playlist starts that list's current item at once. */
    private boolean autoPlay;

    /**
     * Null until a screen hands one over. Until then, PLAY stops the service, NEXT and PREVIOUS
     * are ignored, and the repeat mode cannot be set.
     */
    private Playlist playlist;
    /** The item taken by the player, which stays while the playlist's index moves on. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    /** The PLAYER_TYPE of the last play request, repeated in each STATE_CHANGED broadcast. */
    private int requestedPlayerType;
    /**
     * Null after release; each prepare creates a fresh player instead of resetting the old one.
     */
    private MediaPlayer player;

    /**
     * Created with the service on the main thread, so the ticker runs on the same thread as the
     * MediaPlayer callbacks and the start commands.
     */
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent intent = broadcastIntent(POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
            sendBroadcast(intent);
            // Reposts itself each second. Only setState and release remove it, so it keeps running
            // only while the state is Playing.
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder handed this service, through which screens call the
        // public getters and setters.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Both extras default to 0. The player type is only stored and echoed back in
            // STATE_CHANGED, and index 0 is the first item.
            requestedPlayerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause outside Playing is ignored, so pausing while Preparing does not stop the
            // track from starting once it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // Unlike completion, the result of next is not checked here. Whatever index the
            // playlist holds afterwards gets prepared, and if getItem returns null for it, prepare
            // stops the service.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            prepare(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // At the start of a list that does not wrap, the current track starts over.
            playlist.previous();
            prepare(playlist.getCurrentIndex());
        }
        // If the system kills the service, it is not recreated; playback starts again only on a
        // new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player and cancels the ticker, so no POSITION_CHANGED fires after destruction.
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // autoPlay must be set before the playlist for the list to start at once; setting it
        // afterwards does not start playback by itself.
        if (autoPlay && playlist != null) {
            prepare(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** @return the item the player has taken, or null before the first one */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is ready, playing or paused, so its position and duration are known. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the current track comes from the network rather than from the device. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** @return the position in milliseconds, or -1 without a prepared track */
    public int getCurrentPosition() {
        // Guarded by state because the player is null when Stopped and not yet usable while
        // Preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in milliseconds, or -1 without a prepared track */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // A seek while Preparing is dropped; resumePosition is the way to start a track that
            // is not yet prepared at a given point.
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist this reports OFF, and setRepeatMode does nothing, so the setting is
        // not kept for a later list.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Resumes the track when it is the paused one, and otherwise starts the item afresh. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Example: paused on item 3, a PLAY for index 3 resumes at the paused position. PLAY for
        // index 4, or for an item whose title, uri or type differ, prepares that item from the
        // start.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(index);
        }
    }

    /** Makes the item at the index current and prepares it; it starts playing once prepared. */
    private void prepare(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // Releasing before anything else leaves at most one MediaPlayer and one ticker alive.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The now-playing text starts as the item's title. TRACK_CHANGED, then the text, then the
        // Preparing state go out in that order.
        nowPlayingText = item.title;
        sendBroadcast(broadcastIntent(TRACK_CHANGED));
        sendBroadcast(broadcastIntent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        // All three callbacks come back to this service, so completion and errors drive the
        // playlist and the state.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                // empty folder opens "a.mp3" from the assets root.
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed right
                // after.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; playback begins in onPrepared, and the state stays
            // Preparing until then.
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset, a bad URI or any other failure to set the source stops the service
            // and broadcasts ERROR for this item.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: a resumePosition of 45000 seeks to 0:45 before start and then resets to 0, so
        // only this one prepared track starts there.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next with COMPLETED returns false, playback ends; the repeat and shuffle rules are
        // left to Playlist.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    /** Stops, then reports the error; the other order would let the stop clear the message. */
    private void fail(AudioItem item) {
        stop();
        // The message carries only the item's title, for example "Unable to play " followed by
        // that title.
        sendBroadcast(broadcastIntent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + item.title));
    }

    private void release() {
        // Cancelling here as well as in setState covers onDestroy, which releases without changing
        // the state.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Every change cancels the ticker first, and Playing posts it at once. So a new track's
        // first position goes out immediately, and two tickers never run together.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        Intent intent = broadcastIntent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The last PLAY request's player type goes out with every state, including states caused
        // by completion or errors.
        intent.putExtra(EXTRA_PLAYER_TYPE, requestedPlayerType);
        sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        // Receivers match these broadcasts only if their filters declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
