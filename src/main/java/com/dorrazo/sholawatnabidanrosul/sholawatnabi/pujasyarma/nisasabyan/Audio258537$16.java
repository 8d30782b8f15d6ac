package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio258537$16
    implements Downloader.AudioLoadListener
{

    final Audio258537 owner;
    final AudioItem item;

    @Override
    public final void onAudioLoaded(AudioTrack audiotrack)
    {
        owner.showTrackInfo(item, audiotrack);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -1 and -3 keep the failing url, so that stream is not asked again. Every error
        // then ends the lookup with the "unable to get track info" message.
        switch(i)
        {
        case -1:
        case -3: 
            // The text is stored on the owner for later use, not shown here.
            owner.lastBadHtml = s;
            break;
        }
        owner.runOnUiThread(new Audio258537$19(owner));
    }

    Audio258537$16(Audio258537 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
}
