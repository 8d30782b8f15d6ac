/*
 * Runs on the UI thread to remove dialog 3 and show a long toast saying the track info could not
 * be obtained.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

final class Audio257526$19 implements Runnable {
    final Audio257526 activity;

    Audio257526$19(Audio257526 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
