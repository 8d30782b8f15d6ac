/*
 * Stand-in for the live-stream (Shoutcast-style) servers and the remote M3U playlists that the
 * app's placeholder data points at. It is not part of the app. Run it from the repository's top
 * folder: java stubs/StreamServer.java [port] (default port 8000).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A small HTTP server on 127.0.0.1 with these paths:
 * <ul>
 * <li>{@code /7.html}: the Shoutcast status line {@link #STATUS_LINE} in an HTML body;</li>
 * <li>{@code /stream}: the live stream's audio body (the bytes of the first asset track);</li>
 * <li>{@code /playlist.m3u}: an M3U list of {@code /track1.mp3} and {@code /track2.mp3} on this
 * server;</li>
 * <li>{@code /track1.mp3}, {@code /track2.mp3}: the asset tracks.</li>
 * </ul>
 * Any other path answers 404.
 */
public class StreamServer {
    /**
     * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, as in
     * a Shoutcast 7.html page. STATUS 1 is online, 0 offline.
     */
    public static final String STATUS_LINE = "2,1,5,100,2,128,Placeholder Artist - Placeholder Song";

    /** The audio files served, relative to the repository's top folder. */
    private static final Path AUDIO_FOLDER = Paths.get("src", "main", "assets", "audio");

    private final HttpServer server;

    /**
     * Binds the server to 127.0.0.1 on the given port, 0 for a free one. It serves after
     * {@link #start()}.
     */
    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/7.html":
                send(exchange, 200, "text/html",
                        ("<html><body>" + STATUS_LINE + "</body></html>").getBytes(StandardCharsets.UTF_8));
                break;
            case "/stream":
                // The stream here is one file's bytes with a fixed length that ends, unlike a
                // Shoutcast live stream, which keeps sending audio without an end.
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(AUDIO_FOLDER.resolve("track1.mp3")));
                break;
            case "/playlist.m3u":
                String base = "http://127.0.0.1:" + getPort();
                String m3u = "#EXTM3U\n"
                        + "#EXTINF:-1,Remote Track 1\n" + base + "/track1.mp3\n"
                        + "#EXTINF:-1,Remote Track 2\n" + base + "/track2.mp3\n";
                send(exchange, 200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
                break;
            case "/track1.mp3":
            case "/track2.mp3":
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(AUDIO_FOLDER.resolve(path.substring(1))));
                break;
            default:
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the server on the port given as the first argument, 8000 without one, until killed. */
    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        server.start();
        System.out.println("StreamServer on http://127.0.0.1:" + server.getPort() + "/");
    }
}
