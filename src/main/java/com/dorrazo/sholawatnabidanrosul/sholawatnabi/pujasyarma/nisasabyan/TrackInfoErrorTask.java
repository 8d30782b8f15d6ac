/*
 * Posted through runOnUiThread when a track load fails with a code other than -3 or -1. It closes
 * dialog 3 and shows a long error toast.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio258540 owner;

  TrackInfoErrorTask(Audio258540 owner) { this.owner = owner; }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
