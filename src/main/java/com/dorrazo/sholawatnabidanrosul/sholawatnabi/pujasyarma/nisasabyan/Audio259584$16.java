/*
 * Receives the result of an audio load for one item: on success it passes item and track to the
 * activity's showTrackInfo.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio259584$16
implements Downloader.AudioLoadListener
{
	final AudioItem item;
	final Audio259584 outer;

	Audio259584$16(Audio259584 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoadError(String errorMessage, int status)
	{
		// Only statuses -3 and -1 store the message in lastBadHtml; any other status is ignored.
		switch (status)
		{
			case -3:
			case -1:
				outer.lastBadHtml = errorMessage;
				return;

			default:
		}
	}

	@Override
	public final void onAudioLoaded(AudioTrack track)
	{
		outer.showTrackInfo(item, track);
	}
}
