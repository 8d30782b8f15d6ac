/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

final class Audio260244$19 implements Runnable {
    final Audio260244 activity;

    Audio260244$19(Audio260244 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
