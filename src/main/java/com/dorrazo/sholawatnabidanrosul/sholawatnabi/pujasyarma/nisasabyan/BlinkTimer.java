/*
 * Keeps one self-reposting Runnable on a main-thread Handler, so the task repeats every second
 * until stop removes it.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once a second between {@link #start()} and {@link #stop()}; the
 * screens blink their current time with it while paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task runs means each second is counted from the end of the
                // previous run.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /** Starts the ticks, the first one at once; a running timer starts over. */
    public void start() {
        // Removing first stops two repost chains from running at once, which would double the
        // ticks.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
