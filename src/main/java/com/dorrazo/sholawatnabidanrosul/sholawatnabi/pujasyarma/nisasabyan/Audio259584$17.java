/*
 * Fills the activity's track-info fields once info arrives: the title and description always come
 * from item, and artist, album and year come from info. It then clears the pending task and item,
 * resets the scroll and replaces dialog 3 with dialog 2.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio259584$17
implements TrackInfoListener
{
	final AudioItem item;
	final Audio259584 outer;

	Audio259584$17(Audio259584 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null info still opens the dialog, with blank artist, album and year.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist		= "";
			outer.trackInfoAlbum	= "";
			outer.trackInfoYear					= "";
		}
		// The Shoutcast field is always cleared, even when metadata is present.
		outer.trackInfoShoutcast			= "";
		outer.trackInfoDescription				= item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
