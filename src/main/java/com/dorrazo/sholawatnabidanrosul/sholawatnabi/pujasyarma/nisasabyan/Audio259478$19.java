/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; the load error
 * listener posts it to the UI thread.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

final class Audio259478$19
  implements Runnable
{
  final Audio259478 audio;

  Audio259478$19(Audio259478 activity)
  {
    audio = activity;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
