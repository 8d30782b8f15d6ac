/*
 * Builds small playlists with playlist(size) and moves through them with next and previous,
 * checking the current index under each repeat mode and under shuffle. It also checks isExpandable
 * against resource arrays and writes a playlist through PlaylistFile before reading it back. A
 * missing file is checked to throw FileNotFoundException.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

/** The playing order of a playlist under the shuffle and repeat modes, and its JSON file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            titles[i] = "Track " + i;
            // Even positions are asset tracks and odd positions remote_file tracks; the titles
            // double as descriptions.
            types[i] = i % 2 == 0 ? "asset" : "remote_file";
        }
        return new Playlist.PlaylistExpander("Audio1/list", "audio").expand(files, titles, titles, types).build();
    }

    @Test
    public void sequentialOrderFollowsRepeatMode() {
        Playlist p = playlist(3);
        // Starting at index 0, two completed tracks reach index 2, and a third completion returns
        // false and leaves the index at 2.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // A manual advance from the last track wraps to 0 even without repeat, but previous at 0
        // returns false.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completed track stays at index 0, while a manual advance still moves
        // on to 1.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // Under ALL_TRACKS, completing index 2 wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(6);
        // Setting index 3 before shuffle() makes track 3 the first in the shuffled order, which is
        // why visited starts at 3.
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        int[] visited = new int[6];
        Set<Integer> seen = new HashSet<Integer>();
        visited[0] = 3;
        seen.add(3);
        for (int i = 1; i < 6; i++) {
            assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
            visited[i] = p.getCurrentIndex();
            seen.add(visited[i]);
        }
        assertEquals(6, seen.size());
        // After all six tracks have been played, the next completion returns false.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        // previous retraces the shuffled order exactly, from visited[4] back to visited[0].
        for (int i = 4; i >= 0; i--) {
            assertTrue(p.previous());
            assertEquals(visited[i], p.getCurrentIndex());
        }
        assertTrue(p.hasSameOrder(p));
        // A fresh playlist of the same size keeps its unshuffled order, so the shuffled one
        // differs from it.
        assertFalse(p.hasSameOrder(playlist(6)));
    }

    @Test
    public void expandableWhenATypeIsRemotePlaylist() {
        Context app = RuntimeEnvironment.getApplication();
        String[] files = {"a.mp3", "http://host/list.m3u"};
        // Ids 1 and 2 pick the types array and the files array; only the remote_playlist type
        // makes the list expandable.
        assertTrue(Playlist.isExpandable(PlaylistManagerTest.withArrays(app,
                new String[] {"asset", "remote_playlist"}, files), 1, 2));
        assertFalse(Playlist.isExpandable(PlaylistManagerTest.withArrays(app,
                new String[] {"asset", "live_stream"}, files), 1, 2));
    }

    @Test
    public void fileKeepsThePlaylist() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist p = playlist(3);
        p.author = "Someone";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        new Playlist.PlaylistFile(p).write(app, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "p.json");
        Playlist q = file.read(app);
        // The loaded file records the stored file's modification time, which the managers compare
        // against the maximum age.
        assertEquals(app.getFileStreamPath("p.json").lastModified(), file.lastModified);
        assertTrue(q.isSamePlaylist(p));
        assertEquals("audio", q.folder);
        assertEquals("Someone", q.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(2, q.getCurrentIndex());
        assertEquals(3, q.size());
        for (int i = 0; i < 3; i++) {
            // areSame is checked together with descriptions, since the descriptions are compared
            // separately.
            assertTrue(AudioItem.areSame(p.getItem(i), q.getItem(i)));
            assertEquals(p.getItem(i).description, q.getItem(i).description);
        }
        try {
            new Playlist.PlaylistFile().load(app, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // reported by the managers as NOT_FOUND
        }
    }
}
