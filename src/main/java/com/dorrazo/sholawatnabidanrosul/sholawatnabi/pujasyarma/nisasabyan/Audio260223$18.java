package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Fallback that shows the info dialog with only the item's title and description, leaving every
 * metadata field empty.
 */
final class Audio260223$18
  implements Runnable
{
  final Audio260223 activity;
  final AudioItem item;

  Audio260223$18(Audio260223 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoYear = "";
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
