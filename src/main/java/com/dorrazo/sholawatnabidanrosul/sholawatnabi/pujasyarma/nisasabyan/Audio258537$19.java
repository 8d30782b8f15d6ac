/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched; Audio258537$16
 * posts it to the UI thread after every load error.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

final class Audio258537$19
    implements Runnable
{

    final Audio258537 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio258537$19(Audio258537 audio)
    {
        owner = audio;
    }
}
