/*
 * Runs AudioCacheService end to end against a real HTTP server on the loopback interface. The
 * tests cover downloads, delete, saving and reloading the cache in a second service instance, a
 * 404 that ends in ERROR, and cancelling a slow download. Each test calls onStartCommand on the
 * service directly. Robolectric only records the services that the code starts, so the helper
 * loops build and start each recorded intent themselves. They also idle the main looper so that
 * results posted from worker threads and broadcasts get delivered. Each wait gives up and fails
 * after 10 seconds.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService by the intents the screens send, against tracks on a loopback server.
 * Robolectric only records started services, so the test starts the recorded helper services
 * itself and waits, with a timeout, for the broadcasts their threads send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by the service's actions, extras and broadcasts. Test strings are built
     * from it so they match the service's own strings.
     */
    private static final String P = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.";

    private Application app;
    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back. The second 0 means the
        // default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes("UTF-8");
            // Only paths ending in .mp3 are found. For example, "/missing" gets a 404 with no
            // body.
            boolean found = path.endsWith(".mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 means a chunked body of any length. A length of -1 means no body at
            // all.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 0 : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
                // The slow path sends the same body twice, one second apart, so the test can act
                // while the download is still running.
                if (path.startsWith("/slow/")) {
                    // A long download: the rest of its body comes much later.
                    out.flush();
                    sleep(1000);
                    out.write(body);
                }
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // The filter carries the default category so that broadcasts with that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main looper, so entries only appear while a wait loop idles the main
                // looper.
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, even while a response on the slow path is still
        // sleeping.
        server.stop(0);
    }

    @Test
    public void downloadsDeletesSavesAndLoads() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = first.get();
        String track1 = url("/a/track1.mp3");
        String track2 = url("/b/track2.mp3");
        // Start ids 1 and 2 stand apart, the way two separate screen requests would.
        service.onStartCommand(cacheIntent("DOWNLOAD", track1).putExtra(P + "extra.AUTOPLAY", true), 0, 1);
        service.onStartCommand(cacheIntent("DOWNLOAD", track2).putExtra(P + "extra.AUTOPLAY", false), 0, 2);
        // Waits until both downloads have finished before the files are read.
        awaitBroadcasts("DOWNLOADED", 2);

        File file1 = new File(service.getFilePath(track1));
        File file2 = new File(service.getFilePath(track2));
        assertEquals("audio of /a/track1.mp3", new String(Files.readAllBytes(file1.toPath()), "UTF-8"));
        assertEquals("audio of /b/track2.mp3", new String(Files.readAllBytes(file2.toPath()), "UTF-8"));
        assertTrue(service.isCached(track1) && service.isCached(track2));

        service.onStartCommand(cacheIntent("DELETE", track1), 0, 3);
        awaitBroadcasts("DELETED", 1);
        assertFalse(file1.exists());
        assertFalse(service.isCached(track1));
        // After a delete the entry stays known, with its state set back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(track1));

        service.onStartCommand(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 4);
        awaitBroadcasts("SAVED", 1);
        // The first instance is destroyed so that only the saved file carries the cache over.
        first.destroy();

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        awaitBroadcasts("LOADED", 1);
        // The deleted track is still listed in the reloaded cache, but it is not cached, while the
        // kept track comes back with the same path and DOWNLOADED state.
        assertTrue(second.contains(track1) && !second.isCached(track1));
        assertTrue(second.isCached(track2));
        assertEquals(file2.getPath(), second.getFilePath(track2));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getStatus(track2));
    }

    @Test
    public void notFoundEndsInError() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String missing = url("/missing");
        service.onStartCommand(cacheIntent("DOWNLOAD", missing), 0, 1);
        awaitBroadcasts("ERROR", 1);
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(missing));
        assertFalse(service.isCached(missing));
        assertFalse(new File(service.getFilePath(missing)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String track = url("/slow/track3.mp3");
        service.onStartCommand(cacheIntent("DOWNLOAD", track), 0, 1);
        // The FileDownloader is built from the intent that the DOWNLOAD request recorded, so the
        // test keeps hold of that one instance.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The slow response leaves about one second to see DOWNLOADING before the body finishes.
        awaitStatus(service, track, CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(track);
        // The cancel request is delivered to the same downloader instance, with start id 2,
        // because a fresh instance would not know about the running download.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // CANCELLED, with no file left behind, shows the partial download was removed.
        awaitStatus(service, track, CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(track)).exists());
    }

    private void awaitStatus(AudioCacheService service, String uri, CacheItem.CacheState state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (service.getStatus(uri) != state) {
            assertTrue("no " + state, System.currentTimeMillis() < end);
            // Runs whatever the service threads have posted to the main looper, because the status
            // changes only after those posted tasks run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the server thread can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path) {
        // Uses the port picked at setup, with the server's loopback address written out as
        // 127.0.0.1.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The intent as a screen sends it.
     */
    private Intent cacheIntent(String action, String uri) {
        // An explicit intent to the service with the action and no data uri, the way a screen
        // builds it.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Cache-wide actions such as SAVE_CACHE and LOAD_CACHE leave FROM_URI out.
        return uri != null ? intent.putExtra(P + "extra.FROM_URI", uri) : intent;
    }

    /**
     * The class loaded from the intent's component is only known to be a Service subclass at run
     * time, so the cast to Class<? extends Service> is unchecked.
     */
    @SuppressWarnings("unchecked")
    private void awaitBroadcasts(String name, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (count(name) < count) {
            assertTrue("no " + name + " broadcast", System.currentTimeMillis() < end);
            Intent started;
            // Drains every service started so far and runs each one as a new instance with start
            // id 1, since that is the only way those services ever run.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            // Lets results posted from background threads and queued broadcasts reach the receiver
            // before the next count.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private int count(String name) {
        int n = 0;
        for (Intent intent : broadcasts) {
            // Matches the full action exactly, so each name counts only its own broadcasts.
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }
}
