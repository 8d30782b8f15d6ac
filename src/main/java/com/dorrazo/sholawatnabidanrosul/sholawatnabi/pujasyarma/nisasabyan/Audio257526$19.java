package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info is unavailable.
 */
final class Audio257526$19 implements Runnable {
    final Audio257526 this$0;

    Audio257526$19(Audio257526 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
