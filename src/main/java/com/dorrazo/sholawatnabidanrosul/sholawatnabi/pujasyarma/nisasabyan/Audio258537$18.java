package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio258537$18
    implements Runnable
{

    final Audio258537 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as a null TrackInfo, except that the pending item is cleared before the fields
        // are set.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio258537$18(Audio258537 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
}
