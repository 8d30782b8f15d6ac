/*
 * Background service that turns the in-memory cache into one JSON object and writes it to a
 * private file in one go, replacing the previous index. Each request ends with exactly one
 * broadcast, so the caller learns whether the write succeeded.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes the {@link AudioCacheMap} in AUDIO_CACHE as the cache index file FILENAME in the app's
 * files folder, and answers with the broadcast SAVED or ERROR carrying FILENAME. The index is a
 * JSON object that maps each track URI to its record; {@link AudioCacheLoader} reads it back.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            final JSONObject index = new JSONObject();
            // Reads the package-private items map directly. Each URI gets an object with state,
            // cached, filePath and progress, the same four names AudioCacheLoader reads, so any
            // rename must happen in both.
            for (HashMap.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                final CacheItem item = entry.getValue();
                // The state is stored by constant name and read back with valueOf, so renaming a
                // CacheState constant makes older index files load as ERROR.
                index.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("cached", item.cached)
                        .put("filePath", item.filePath)
                        .put("progress", item.progress));
            }
            // MODE_PRIVATE overwrites the file rather than appending to it; a failure while
            // opening or writing reports ERROR.
            final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(index.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
