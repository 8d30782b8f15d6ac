package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Fallback that shows dialog 2 with only the title and filename of item. All other info fields are
 * blank.
 */
final class Audio259584$18
implements Runnable
{
	final AudioItem item;
	final Audio259584 outer;

	Audio259584$18(Audio259584 this$, AudioItem item)
	{
		outer = this$;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio259584.access$5100(outer);
		Audio259584.access$5300(outer);
		outer.infoTitle = item.title;
		outer.infoArtist				= "";
		outer.infoAlbum			= "";
		outer.infoYear							= "";
		outer.infoComment					= "";
		outer.infoFilename						= item.filename;
		Audio259584.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
