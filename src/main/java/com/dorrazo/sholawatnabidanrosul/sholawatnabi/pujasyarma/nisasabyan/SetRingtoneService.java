/*
 * Runs each request on the IntentService worker thread, one at a time, and the service stops when
 * its queue is empty. A request opens the track as a stream, copies it into the shared folder for
 * the chosen sound type, records it in the MediaStore with exactly one of the ringtone,
 * notification and alarm flags set, and makes the new entry the default for that type. From
 * Android Q on, the MediaStore both places and receives the file. Before Q, the file is written to
 * the public folder and its path is then inserted. Any exception along the way ends the request
 * with the ERROR broadcast.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets the track in AUDIO_ITEM (an asset of the folder AUDIO_FOLDER, a file or a URL) as the
 * device's sound of RINGTONE_TYPE, a {@link RingtoneManager} type. The track is copied to the
 * shared folder of that type (Ringtones, Notifications or Alarms) and added to the MediaStore,
 * and the result is broadcast as RINGTONE_SET, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Senders and receivers must build the extra and action names from this same prefix, or the
     * keys will not match.
     */
    private static final String PREFIX = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = PREFIX + "SetRingtoneService.ERROR";
    /**
     * Unlike the other keys, this one has no class name, only "extra.".
     */
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // If the extra is missing, the type defaults to the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            InputStream in = open(item, folder);
            // TYPE_ALARM gives Alarms and TYPE_NOTIFICATION gives Notifications. Every other type,
            // TYPE_RINGTONE included, gives Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file keeps the track's own file name. For example, "audio/track1.mp3" gives
            // "track1.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the extension alone, so "track1.mp3" gives audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one of these three flags is true when the type is one of the three
            // constants.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the MediaStore, which places the file.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before Q, the file is written directly under the public folder for the type, and
                // the MediaStore is told its path afterwards.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder when it does not exist yet. Otherwise FileOutputStream
                // would fail.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // The DATA column links the new row to the file that was just written.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // The MediaStore uri, not a file path, becomes the default sound for the type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(RINGTONE_SET));
        } catch (Exception e) {
            // Catching Exception also turns runtime failures, such as a refused settings write,
            // into an ERROR broadcast, and e.toString() puts the exception class in front of its
            // message.
            sendBroadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }

    /** Opens the asset under the folder, a plain file path, or any URL (file, http). */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is folder + "/" + uri. For example, folder "audio" and uri
            // "track1.mp3" give "audio/track1.mp3". A null or empty folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A string with no scheme, such as "/sdcard/Music/a.mp3", is read as a local file path.
        if (Uri.parse(item.uri).getScheme() == null) {
            return new FileInputStream(item.uri);
        }
        // Any uri that has a scheme goes through java.net.URL, so it is fetched by whatever
        // handler is registered for that protocol.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream. Only the n bytes actually read are written.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
