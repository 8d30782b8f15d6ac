/*
 * Background service that rebuilds the audio cache from its JSON index. It reads the whole file
 * into memory, decodes it as UTF-8, and copies each URI's record into a new AudioCacheMap. It then
 * broadcasts the outcome for the requester to pick up. Requests run one at a time on the
 * IntentService worker thread.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache index file FILENAME written by {@link AudioCacheSaver} and answers with the
 * broadcast LOADED, carrying FILENAME and the {@link AudioCacheMap} as AUDIO_CACHE, or ERROR with
 * FILENAME. A file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = new AudioCacheMap();
        String result = "LOADED";
        try {
            // The existence check keeps a first run, before anything has been saved, from counting
            // as an error; the map stays empty and LOADED is still sent.
            if (new File(getFilesDir(), filename).exists()) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final InputStream in = openFileInput(filename);
                try {
                    // Reads 8 KB chunks until read returns -1, so the index can be of any size.
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                final JSONObject index = new JSONObject(bytes.toString("UTF-8"));
                for (Iterator<String> uris = index.keys(); uris.hasNext(); ) {
                    final String uri = uris.next();
                    final JSONObject record = index.getJSONObject(uri);
                    // An unknown state name makes valueOf throw IllegalArgumentException, and a
                    // missing field throws JSONException; both end in ERROR below. The new map has
                    // no listener, so setStatus notifies no one here.
                    cache.setStatus(uri, CacheItem.CacheState.valueOf(record.getString("state")));
                    cache.setCached(uri, record.getBoolean("cached"));
                    cache.setFilePath(uri, record.getString("filePath"));
                    cache.setProgress(uri, record.getInt("progress"));
                }
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Any failure discards the partly filled map, because only a LOADED broadcast carries
            // it.
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        if ("LOADED".equals(result)) {
            broadcast.putExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
