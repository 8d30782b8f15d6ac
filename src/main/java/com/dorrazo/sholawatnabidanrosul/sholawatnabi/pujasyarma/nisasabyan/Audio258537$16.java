package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio258537$16
    implements AudioLoader.AudioLoadListener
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
        // Only codes -1 and -3 keep the error text. Every other code is ignored.
        switch(i)
        {
        case -1:
        case -3: 
            // The text is stored on the owner for later use, not shown here.
            owner.lastBadHtml = s;
            break;
        }
    }

    Audio258537$16(Audio258537 audio258537, AudioItem audioitem)
    {
        owner = audio258537;
        item = audioitem;
    }
}
