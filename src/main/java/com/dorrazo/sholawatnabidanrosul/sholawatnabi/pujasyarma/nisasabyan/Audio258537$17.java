package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio258537$17
    implements TrackInfoListener
{

    final Audio258537 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 and the current message are cleared before the fields are filled in.
        owner.removeDialog(3);
        owner.removeMessage();
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Parsing runs after every field is set, and the loaded flag is set before the message
        // update and dialog 2.
        owner.parseTrackInfo();
        owner.trackInfoLoaded = true;
        owner.updateMessage();
        owner.showDialog(2);
    }

    Audio258537$17(Audio258537 audio258537, AudioItem audioitem)
    {
        owner = audio258537;
        item = audioitem;
    }
}
