/*
 * Closes dialog 3, clears the pending lookup and opens dialog 2 showing the item's title and
 * description, with artist, album, year and Shoutcast fields blank and scroll reset to the top.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio259478$18
  implements Runnable
{
  final Audio259478 audio;
  final AudioItem item;

  Audio259478$18(Audio259478 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.gettingTrackInfoItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
