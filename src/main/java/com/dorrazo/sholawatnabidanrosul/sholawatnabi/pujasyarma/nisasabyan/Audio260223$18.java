package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Fallback that shows the info dialog with only the item's name and path, leaving every metadata
 * field empty.
 */
final class Audio260223$18
  implements Runnable
{
  final Audio260223 activity;
  final AudioItem item;

  Audio260223$18(Audio260223 paramAudio260223, AudioItem paramAudioItem)
  {
    this.activity = paramAudio260223;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio260223.access$5100(this.activity);
    Audio260223.access$5300(this.activity);
    this.activity.trackName = this.item.name;
    this.activity.trackTitle = "";
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Audio260223.access$4900(this.activity);
    this.activity.showTrackInfo = true;
    this.activity.showDialog(2);
  }
}
