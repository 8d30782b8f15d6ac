/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, changing no
 * other activity state.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.widget.Toast;

final class Audio259584$19
implements Runnable
{
	final Audio259584 outer;

	Audio259584$19(Audio259584 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
