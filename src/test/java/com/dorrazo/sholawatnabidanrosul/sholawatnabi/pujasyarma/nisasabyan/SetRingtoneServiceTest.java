/*
 * Drives SetRingtoneService through run(), which hands it an asset AudioItem, the asset folder
 * "audio" and a RingtoneManager type, handles the intent on the test thread and returns the last
 * broadcast the application sent. The success test follows the notification-sound setting to a
 * MediaStore row, then checks its folder, its notification flag and its byte count against the
 * asset. The failure test checks that an absent asset gives the error broadcast naming that file.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

/** Sets an asset track as a device sound, as the screens ask for it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra and action names are this package name plus "SetRingtoneService." and a constant name,
     * or plus "extra." for the error message.
     */
    private static final String P = "com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan.";

    private Intent run(String asset, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Track 1", asset, "", AudioItem.Type.ASSET));
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the copy and the settings write are done before
        // the broadcasts are read below.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast counts; with none sent, get(-1) throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void setsTheNotificationSound() throws Exception {
        Intent result = run("track1.mp3", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", result.getAction());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri sound = Uri.parse(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        Cursor row = resolver.query(sound, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null);
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        assertEquals(1, row.getInt(1));
        row.close();
        InputStream copy = resolver.openInputStream(sound);
        InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("audio/track1.mp3");
        // The available() counts are compared, so this checks the copy's length, not its bytes.
        assertEquals(asset.available(), copy.available());
        copy.close();
        asset.close();
    }

    @Test
    public void missingTrackBroadcastsError() {
        Intent error = run("missing.mp3", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "SetRingtoneService.ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("missing.mp3"));
    }
}
