/*
 * Drives AudioService the way the screens do. The service object comes through its ServiceBinder,
 * and play, pause, stop, next and previous commands go straight to onStartCommand. Time only moves
 * when the main looper is idled forward, so the tests control prepare, playback and completion
 * exactly. broadcasts() returns only the broadcasts sent since its last call, each as a short
 * line, so every assertion covers just the steps right before it.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds and starts AudioService the way the screens do and follows its broadcasts. The media
 * player is Robolectric's: every data source is a 5 s track that takes 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.";

    private Application app;
    private AudioService service;
    private int seen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder's weak reference gives back the same service object that Robolectric created
        // and bound.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
    }

    /**
     * Every track is an asset, and track n gets the title "Track n".
     */
    private static Playlist playlist(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + (i + 1);
            types[i] = "asset";
        }
        // The titles array is passed for both of expand's text arguments.
        return new Playlist.PlaylistExpander("Audio1/list", "audio").expand(files, titles, titles, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        // Every command uses start id 1, just as it is sent.
        service.onStartCommand(intent, 0, 1);
    }

    private void play(Playlist list, int index) {
        service.setPlaylist(list);
        // Starts from position 0 and turns autoplay off, so only the play action given here starts
        // playback.
        service.resumePosition = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), index);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts sent since the last call, as "ACTION extra" lines. */
    private List<String> broadcasts() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<String> lines = new ArrayList<String>();
        for (Intent intent : all.subList(seen, all.size())) {
            // Removes the "broadcast." prefix. For example, a Paused state change becomes the line
            // "STATE_CHANGED Paused".
            String action = intent.getAction().substring((P + "broadcast.").length());
            // The extra to show depends on the action, and every other action uses
            // NOW_PLAYING_TEXT. An action without that extra, such as TRACK_CHANGED, shows as the
            // bare action.
            Object extra = intent.getExtras() == null ? null : intent.getExtras().get(P + "extra." + (
                    action.equals("STATE_CHANGED") ? "STATE" : action.equals("POSITION_CHANGED") ? "SEEK_POSITION"
                    : action.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT"));
            lines.add(extra == null ? action : action + " " + extra);
        }
        // Moves the mark forward, so the next call only returns newer broadcasts.
        seen = all.size();
        return lines;
    }

    @Test
    public void playsPausesAndStopsAnAssetTrack() {
        play(playlist("track1.mp3", "track2.mp3"), 1);
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Track 2, STATE_CHANGED Preparing]",
                broadcasts().toString());
        // The duration is -1 until preparing finishes, which takes 100 ms of looper time.
        assertEquals(-1, service.getDuration());
        idle(100);
        assertEquals("[STATE_CHANGED Playing, POSITION_CHANGED 0]", broadcasts().toString());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals(5000, service.getDuration());
        idle(1000);
        // One second of playback gives a single position update at 1000.
        assertEquals("[POSITION_CHANGED 1000]", broadcasts().toString());

        send(service.getPauseAction(), 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // Two paused seconds send no position updates, only the Paused state.
        idle(2000);
        assertEquals("[STATE_CHANGED Paused]", broadcasts().toString());
        send(service.getPlayAction(), 1);
        assertEquals("[STATE_CHANGED Playing]", broadcasts().toString());
        // Playing again resumes at 1000, where playback was paused.
        assertEquals(1000, service.getCurrentPosition());

        send(service.getStopAction(), 0);
        assertEquals("[STATE_CHANGED Stopped]", broadcasts().toString());
        // After stop the position reads -1 again.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("track1.mp3", "track2.mp3", "track1.mp3");
        play(list, 0);
        // With the default repeat mode, previous at index 0 stays at 0.
        send(service.getPreviousAction(), 0);
        assertEquals(0, list.getCurrentIndex());
        send(service.getNextAction(), 0);
        assertEquals(1, list.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction(), 0);
        send(service.getPreviousAction(), 0);
        // With ALL_TRACKS, previous wraps around: from 1 it goes to 0, then to 2.
        assertEquals(2, list.getCurrentIndex());
        assertEquals("Track 3", service.getNowPlayingText());
    }

    @Test
    public void completionAdvancesOrStopsAsTheRepeatModeSays() {
        Playlist list = playlist("track1.mp3", "track2.mp3");
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(list, 0);
        broadcasts();
        // The 5100 ms are 100 ms of prepare and 5000 ms of play. On completion ONE_TRACK replays
        // track 1 and sends its text again.
        idle(5100);
        assertTrue(broadcasts().contains("NOW_PLAYING_TEXT_CHANGED Track 1"));
        idle(100);
        assertEquals(0, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // After the replay has prepared, OFF lets the next completion move on to index 1.
        idle(5000);
        assertEquals(1, list.getCurrentIndex());
        // The last track finishes after its own 100 + 5000 ms, and with OFF playback then stops.
        idle(5100);
        assertTrue(service.isStopped());
        assertTrue(broadcasts().contains("STATE_CHANGED Stopped"));
    }

    @Test
    public void unplayableItemBroadcastsError() {
        // missing.mp3 is not among the assets, so the player cannot open it.
        play(playlist("missing.mp3"), 0);
        List<String> sent = broadcasts();
        // The last two broadcasts must be the Stopped state followed by the error that names the
        // track's title.
        assertEquals("STATE_CHANGED Stopped", sent.get(sent.size() - 2));
        assertEquals("ERROR Unable to play Track 1", sent.get(sent.size() - 1));
    }
}
