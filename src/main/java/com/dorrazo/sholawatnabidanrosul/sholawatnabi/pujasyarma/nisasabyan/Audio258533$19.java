/*
 * Run on the UI thread by Audio258533$16 when flags is -2; closes dialog 3 and shows a long error
 * toast.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

final class Audio258533$19 implements Runnable {
   final Audio258533 owner;

   Audio258533$19(Audio258533 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
