package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Fallback that shows dialog 2 with only the title and description of item. Other info fields are
 * blank.
 */
final class Audio259584$18
implements Runnable
{
	final AudioItem item;
	final Audio259584 outer;

	Audio259584$18(Audio259584 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist				= "";
		outer.trackInfoAlbum			= "";
		outer.trackInfoYear							= "";
		outer.trackInfoShoutcast					= "";
		outer.trackInfoDescription						= item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
