/*
 * Runs on the UI thread after any other load error: it closes dialog 3 and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

final class Audio257534$19 implements Runnable
{
  final Audio257534 activity;
  
  Audio257534$19(Audio257534 audio)
  {
    super();
    activity = audio;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
