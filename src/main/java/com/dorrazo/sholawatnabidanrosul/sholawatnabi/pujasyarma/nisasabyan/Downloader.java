/*
 * doInBackground fetches a status page from the same host and port as the given stream address. It
 * hands the page text to AudioTrack.fromHtml and records an error kind when any step fails.
 * onPostExecute then calls exactly one listener method. The url and errorType fields carry what
 * doInBackground learned over to onPostExecute, which has only the track to go on.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast-style {@code /7.html} status page of the live stream at the given address
 * (the page at the root of the stream's server) into an {@link AudioTrack}.
 */
public class Downloader extends TrackInfoTask<String, AudioTrack> {
    /** The page is not a 7.html status line. */
    private static final int ERROR_NOT_STATUS = -1;
    /** The server could not be reached or read. */
    private static final int ERROR_UNREACHABLE = -2;
    /** The server answered with an HTTP status other than 200. */
    private static final int ERROR_HTTP = -3;

    /**
     * Gets the result on the main thread.
     */
    public interface AudioLoadListener {
        void onAudioLoaded(AudioTrack track);

        /**
         * @param url the stream address that was asked for
         * @param errorType -1 when the page is not a status line, -2 when the server could not be
         *        reached, -3 when it answered with an HTTP error
         */
        void onLoadError(String url, int errorType);
    }

    private final AudioLoadListener listener;
    private String url;
    private int errorType;

    public Downloader(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioTrack doInBackground(String... urls) {
        // Kept so onPostExecute can name the address in an error report; only the first argument
        // is used.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorType = ERROR_HTTP;
                return null;
            }
            AudioTrack track = AudioTrack.fromHtml(read(connection.getInputStream()));
            // The server answered 200, but fromHtml could not make a track from the page.
            if(track == null) {
                errorType = ERROR_NOT_STATUS;
            }
            return track;
        } catch (IOException e) {
            errorType = ERROR_UNREACHABLE;
            return null;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioTrack track) {
        if(track != null) {
            listener.onAudioLoaded(track);
        } else {
            listener.onLoadError(url, errorType);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads to end of stream in 1 KB chunks, then decodes all bytes at once as UTF-8; the
            // finally closes the stream on every path.
            for(int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
