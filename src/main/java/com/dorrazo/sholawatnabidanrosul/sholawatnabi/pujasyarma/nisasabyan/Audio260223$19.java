/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of
 * opening any info dialog.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

final class Audio260223$19
  implements Runnable
{
  final Audio260223 activity;

  Audio260223$19(Audio260223 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
