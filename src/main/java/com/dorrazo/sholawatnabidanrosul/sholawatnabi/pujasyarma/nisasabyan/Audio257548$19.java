/*
 * Ends a failed track-info lookup by removing dialog 0x3 and showing a long toast; Audio257548$16
 * runs it for load error code -2.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

final class Audio257548$19 implements Runnable {

    final Audio257548 owner;

    Audio257548$19(Audio257548 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(0x3);
        Toast.makeText(
            owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
