/*
 * Builds the player and cache services once and keeps them for the life of the Host, so their
 * state carries over every screen a test opens with it. The constructor has to run before any
 * screen is built, because it sets the storage state, the AsyncTask executor and the media
 * durations those screens rely on. pump() alternates between draining the main looper and
 * delivering the next started-service intent. Player and cache intents go to the kept instances.
 * Any other service gets a fresh instance for each intent, with onHandleIntent run on the calling
 * thread.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Robolectric as the device the app runs on: mounted storage, a media player that plays every
 * track as 5 s of audio, the player service bound, and the services the app starts run in turn.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;
    /** The started intents of the services other than the player and the cache. */
    final List<Intent> handled = new ArrayList<Intent>();

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every AsyncTask runs its background work inline on the thread that executes it, so its
        // result is ready as soon as execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 5000 ms duration with no preparation delay, which is why the
        // screens show a total time of 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screens bind the player only.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            player.onBind(null));
    }

    /** Runs the main looper and the services that were started, until all is still. */
    void pump() throws Exception {
        // Thirty rounds bound the loop if services keep starting one another; it returns as soon
        // as no started intent is waiting.
        for (int round = 0; round < 30; round++) {
            // Idling first lets posted work run, and that work may itself start the services
            // handled below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // The round number is passed as the start id.
                player.onStartCommand(intent, 0, round);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, round);
            } else {
                // The intent is recorded before the service runs, so it is kept even when
                // onHandleIntent throws.
                handled.add(intent);
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                // getDeclaredMethod searches only the class itself, so each such service must
                // declare onHandleIntent rather than inherit it.
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            }
        }
    }
}
