package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio259478$17
  implements TrackInfoListener
{
  final Audio259478 audio;
  final AudioItem item;

  Audio259478$17(Audio259478 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 and the finished lookup are cleared before dialog 2 is shown. A null TrackInfo
    // blanks artist, album and year. The Shoutcast field is always cleared here.
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
      audio.trackInfoArtist = paramTrackInfo.artist;
      audio.trackInfoAlbum = paramTrackInfo.album;
      audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.gettingTrackInfoItem = null;
    audio.showDialog(2);
  }
}
