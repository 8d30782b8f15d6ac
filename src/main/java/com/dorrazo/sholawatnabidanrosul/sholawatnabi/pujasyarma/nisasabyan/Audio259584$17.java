package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Fills the track info fields for item and shows dialog 2 after dismissing dialog 3. A null
 * metadata object leaves artist, album and year blank.
 */
final class Audio259584$17
implements TrackInfoListener
{
	final AudioItem item;
	final Audio259584 outer;

	Audio259584$17(Audio259584 this$, AudioItem item)
	{
		outer = this$;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info)
	{
		outer.removeDialog(3);
		Audio259584.access$5100(outer);
		outer.infoTitle = item.title;
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		}
		else
		{
			outer.infoArtist		= "";
			outer.infoAlbum	= "";
			outer.infoYear					= "";
		}
		// The comment field is always cleared, even when metadata is present.
		outer.infoComment			= "";
		outer.infoFilename				= item.filename;
		Audio259584.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio259584.access$5300(outer);
		outer.showDialog(2);
	}
}
