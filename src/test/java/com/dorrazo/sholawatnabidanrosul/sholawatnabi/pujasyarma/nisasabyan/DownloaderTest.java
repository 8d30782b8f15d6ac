/*
 * Serves a page from an in-process HTTP server on a loopback port and runs a Downloader against a
 * stream URL on that same host and port. Whatever its listener receives is collected into one
 * string. load() clears that string, starts the download, waits for the background part and then
 * drains the main looper, so the listener has run before the string is returned. Each test sets
 * status and page before calling load(), and the handler reads both on every request.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * Downloader against a loopback server whose /7.html page the test sets: the status line is read
 * into an AudioTrack, and each kind of failure reaches the listener with its error type.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private HttpServer server;
    private String streamUrl;
    /**
     * Volatile because the server's handler thread reads status and page while the test thread
     * writes them between loads.
     */
    private volatile int status;
    private volatile String page;
    private String result;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so no fixed port has to be available.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The downloader is given /stream, while the handler answers only /7.html on the same
        // address and port.
        streamUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String load() throws Exception {
        // Cleared so that a load whose listener is never called returns null rather than the
        // previous test's string.
        result = null;
        Downloader downloader = new Downloader(new Downloader.AudioLoadListener() {
            @Override
            public void onAudioLoaded(AudioTrack track) {
                result = track.status + "," + track.currentListeners + "/" + track.uniqueListeners + ","
                        + track.peakListeners + "," + track.maxListeners + "," + track.bitrate + ","
                        + track.getSongTitle();
            }

            @Override
            public void onLoadError(String url, int errorType) {
                result = url + " " + errorType;
            }
        });
        downloader.execute(streamUrl);
        downloader.get(10, TimeUnit.SECONDS);
        // get() only waits for the background work; the listener calls are posted to the main
        // looper and run when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void readsTheStatusLine() throws Exception {
        status = 200;
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,100,2,128,Artist - Song, live</body></html>";
        // The body fields are taken by position: 3 is currentListeners, 1 status, 7 peakListeners,
        // 100 maxListeners, 2 uniqueListeners and 128 bitrate. Everything after the sixth comma
        // becomes the title, including its own comma.
        assertEquals("1,3/2,7,100,128,Artist - Song, live", load());
    }

    @Test
    public void reportsEachFailure() throws Exception {
        status = 200;
        page = "<html><body>no status here</body></html>";
        assertEquals(streamUrl + " -1", load());
        status = 404;
        assertEquals(streamUrl + " -3", load());
        // With the server stopped the connection itself fails, and the listener gets -2. A 404
        // answer gives -3, and a page without a status line gives -1.
        server.stop(0);
        assertEquals(streamUrl + " -2", load());
    }
}
