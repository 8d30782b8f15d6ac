/*
 * Drives one playlist manager per parameter through its LOAD, EXPAND and SAVE handling, calling
 * onHandleIntent directly on a fresh instance each time. Each instance is attached to a context
 * whose resources hand out fixed track arrays. The checks read what outlives an instance: the
 * broadcasts collected by the application shadow, the status and playlist returned by the
 * manager's static methods, and the file saved in app storage. Because these static values
 * persist, the steps in the main test depend on one another and must run in the order written.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Sends each playlist manager the LOAD, EXPAND and SAVE intents its screen sends, and checks the
 * broadcasts, the stored status and the saved file. The track arrays of the EXPAND intent are
 * served by a stand-in Resources; the remote playlist entry points at this test's loopback server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix shared by the manager class names, their actions and their extra keys.
     */
    private static final String P = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Stored in the app's private files directory and opened by getFileStreamPath and
     * openFileOutput.
     */
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<Object[]>();
        for (String n : new String[] {"257526", "257528", "257534", "257548", "258533", "258537",
                "258540", "259478", "259584", "260223", "260244"}) {
            list.add(new Object[] {n});
        }
        return list;
    }

    private final String screen;
    private final Class<?> manager;
    private Application app;
    private HttpServer server;
    private String listUrl;

    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // A number without a matching class fails the parameter before any test runs.
        this.manager = Class.forName(P + "Audio" + screen + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The first entry gets the title Remote one from its EXTINF line. After a blank line,
            // two.mp3 has no EXTINF line, so its title ends up as the file name. Both entries are
            // relative paths.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Remote one\none.mp3\n\ntwo.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        listUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A context whose resources return the given string arrays for the ids 1, 2, 3, 4. */
    static Context withArrays(Context base, final String[]... arrays) {
        final Resources res = base.getResources();
        // Only getStringArray is overridden; every other lookup uses the real assets, metrics and
        // configuration. An id outside 1 to 4 indexes past the arrays and throws
        // ArrayIndexOutOfBoundsException.
        final Resources fake = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return fake;
            }
        };
    }

    /** Runs one intent through a fresh manager instance, as its worker thread would. */
    private void send(String action, Intent extras) throws Exception {
        // A new instance per intent means no instance field carries over; only static state links
        // one call to the next.
        IntentService service = (IntentService) manager.newInstance();
        // attachBaseContext is protected, so reflection is needed to give the bare instance a
        // context.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        // In order, the four arrays are files, titles, descriptions and track types for ids 1 to
        // 4, matching the resource ids in the EXPAND extras. The second file is the server's list
        // URL, typed remote_playlist.
        attach.invoke(service, withArrays(app, new String[] {"audio/track1.mp3", listUrl},
                new String[] {"Track 1", "Remote list"}, new String[] {"one", "two"},
                new String[] {"asset", "remote_playlist"}));
        // The method is looked up on IntentService, and invoke dispatches to the manager's
        // override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The action name embeds the screen, for example Audio257526.PlaylistManager.action.LOAD
        // after the prefix.
        handle.invoke(service, new Intent(extras).setAction(P + "Audio" + screen + ".PlaylistManager.action." + action));
    }

    private Object callStatic(Class<?> returns, Object arg) throws Exception {
        // Returns the first static method whose return type matches exactly and whose single
        // parameter accepts arg, or which takes no parameter when arg is null. The order of
        // getDeclaredMethods is unspecified, so this relies on each manager having only one method
        // per such shape.
        for (Method m : manager.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && params.length == (arg == null ? 0 : 1) && (arg == null || params[0].isInstance(arg))) {
                m.setAccessible(true);
                return arg == null ? m.invoke(null) : m.invoke(null, arg);
            }
        }
        throw new AssertionError("no static " + returns.getSimpleName() + " method in " + manager);
    }

    private List<String> broadcastsSince(int from) {
        List<String> names = new ArrayList<String>();
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        for (Intent i : all.subList(from, all.size())) {
            // The last dot-separated part of the action is kept. A STATUS extra is appended after
            // a colon, so a not-loaded broadcast with status NOT_FOUND reads
            // PLAYLIST_NOT_LOADED:NOT_FOUND.
            String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            names.add(i.hasExtra(EXTRA + "STATUS") ? name + ":" + i.getStringExtra(EXTRA + "STATUS") : name);
        }
        return names;
    }

    private void assertStatus(PlaylistStatus expected) throws Exception {
        assertEquals(expected, callStatic(PlaylistStatus.class, app));
    }

    private Intent load(long maxAge) {
        // 86400000 ms is one day.
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadsExpandsSavesAndReportsMissingOrStaleFiles() throws Exception {
        // Broadcasts counted up front are skipped, so only those of the next intent are compared.
        int seen = shadowOf(app).getBroadcastIntents().size();
        send("LOAD", load(86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcastsSince(seen));
        assertStatus(PlaylistStatus.NOT_FOUND);

        // EXPAND, as the screens send it after setting a playlist built by the expander.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio" + screen + "/playlist";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The void static method that takes a Playlist installs the expander's playlist as the
        // manager's current one before EXPAND.
        callStatic(void.class, expander.build());
        seen = shadowOf(app).getBroadcastIntents().size();
        send("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING makes the manager save right after expanding, so two broadcasts
        // arrive in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastsSince(seen));
        assertStatus(PlaylistStatus.SAVED);
        Playlist expanded = (Playlist) callStatic(Playlist.class, null);
        // The asset entry stays at index 0, and the remote list entry becomes its two tracks at 1
        // and 2, giving 3 items.
        assertEquals(3, expanded.size());
        assertEquals("Remote one", expanded.getItem(1).title);
        assertEquals("two.mp3", expanded.getItem(2).title);
        assertEquals(listUrl.replace("list.m3u", "two.mp3"), expanded.getItemUri(2));
        File file = app.getFileStreamPath(FILE);
        assertTrue(file.exists());

        seen = shadowOf(app).getBroadcastIntents().size();
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcastsSince(seen));

        send("LOAD", load(86400000L));
        // seen + 1 skips the SAVE broadcast, which was already checked before this LOAD.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcastsSince(seen + 1));
        assertStatus(PlaylistStatus.FRESH);
        Playlist loaded = (Playlist) callStatic(Playlist.class, null);
        // A successful load builds a new Playlist object that still counts as the same playlist.
        assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded));
        assertEquals(expanded.getItemUri(2), loaded.getItemUri(2));

        // Moving the file's time back two days makes it older than the one-day maximum age, so the
        // next LOAD reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        seen = shadowOf(app).getBroadcastIntents().size();
        send("LOAD", load(86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), broadcastsSince(seen));
        assertStatus(PlaylistStatus.STALE);
    }

    @Test
    public void reportsAFileThatIsNoPlaylistAsALoadError() throws Exception {
        // A file that exists but cannot be read as a playlist takes the ERROR_LOADING path, unlike
        // a missing file's NOT_FOUND.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        int seen = shadowOf(app).getBroadcastIntents().size();
        send("LOAD", load(86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcastsSince(seen));
        assertStatus(PlaylistStatus.ERROR_LOADING);
    }
}
