/*
 * Work is split across two threads. onStartCommand runs on the main thread and notes cancel
 * requests in a synchronized set as soon as they arrive. onHandleIntent runs on the service's
 * single worker thread, takes queued intents in order, and checks that set between reads. A cancel
 * intent therefore acts twice: first as a note that stops a running download of its URI, then, at
 * its own turn in the queue, as the removal of that note. Outcomes reach callers only through
 * broadcasts.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the URL in FROM_URI to the file TO_PATH, one request after the other, and reports
 * each by the broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, all with FROM_URI and
 * TO_PATH. The data is written to TO_PATH plus {@link #TEMP_SUFFIX} and renamed once complete,
 * so TO_PATH never holds a partial file.
 */
public class FileDownloader extends IntentService {
    /**
     * Package-visible; for example, '/x/a.mp3' is first written as '/x/a.mp3.part'.
     */
    static final String TEMP_SUFFIX = ".part";

    private static final String ACTION_CANCEL = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUTOPLAY";

    /**
     * URIs whose download is to stop. Filled on the main thread, read by the download thread.
     */
    private final Set<String> cancelRequests = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is noted at once, so the download running now sees it. It is then
        // queued like any request, and its turn clears the note.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequests.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Because the note is cleared only at this turn, a download of the same URI queued
            // before the cancel also stops. One queued after it runs normally.
            cancelRequests.remove(fromUri);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // The autoplay flag is passed back only on DOWNLOADED broadcasts.
        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        final File target = new File(toPath);

        // Without OVERWRITE a file already at the target counts as the download.
        if (!intent.getBooleanExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.OVERWRITE", false) && target.exists()) {
            // No DOWNLOADING broadcast precedes this one, and the existing file is not checked in
            // any way, so receivers must accept DOWNLOADED on its own.
            sendBroadcast(result("DOWNLOADED", fromUri, toPath).putExtra(EXTRA_AUTOPLAY, autoplay));
            return;
        }
        // Sent before connecting; each path below then ends with one of CANCELLED, DOWNLOADED or
        // ERROR.
        sendBroadcast(result("DOWNLOADING", fromUri, toPath));

        final File temp = new File(toPath + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The message reads like 'HTTP 404 Not Found'. No temp file has been created yet
                // at this point.
                sendError(fromUri, toPath, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // A refused type (a web page instead of audio, say) is compared without its parameters.
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.UNACCEPTABLE_MIME_TYPES");
            // 'text/html; charset=UTF-8' is checked as 'text/html'. With no Content-Type header or
            // no refused list, nothing is refused.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                sendError(fromUri, toPath, "Unacceptable content type " + type);
                return;
            }

            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            // Opening the temp file truncates any partial file left from an earlier attempt.
            final OutputStream out = new FileOutputStream(temp);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs once per chunk, before that chunk is written. A download
                    // whose last read has already returned finishes as DOWNLOADED even if a cancel
                    // arrives afterwards.
                    if (cancelRequests.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                // A cancelled download leaves no file behind, neither the temp file nor the
                // target.
                temp.delete();
                sendBroadcast(result("CANCELLED", fromUri, toPath));
            } else if (temp.renameTo(target)) {
                sendBroadcast(result("DOWNLOADED", fromUri, toPath).putExtra(EXTRA_AUTOPLAY, autoplay));
            } else {
                temp.delete();
                sendError(fromUri, toPath, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Any network or file error discards the partial data; the broadcast message is the
            // exception's toString.
            temp.delete();
            sendError(fromUri, toPath, e.toString());
        } finally {
            if (connection != null) {
                // Also runs for the early returns above, since they sit inside the try.
                connection.disconnect();
            }
        }
    }

    private Intent result(String name, String fromUri, String toPath) {
        // The action is the class's broadcast prefix followed by the outcome name, so a receiver
        // filters on each full action it wants.
        final Intent intent = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.FileDownloader.broadcast." + name);
        // An intent that carries a category matches only filters that list it, so receivers must
        // declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }

    private void sendError(String fromUri, String toPath, String message) {
        // ERROR alone carries a readable message extra alongside the URI and path.
        sendBroadcast(result("ERROR", fromUri, toPath).putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.ERROR_MESSAGE", message));
    }
}
