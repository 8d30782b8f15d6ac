/*
 * Posted to the UI thread by the audio load listener for error types -3 and -1: it clears the
 * pending lookup, resets the scroll position to zero and fills the activity's fields from the item
 * alone, with artist, album, year and shoutcast left empty, before replacing dialog 3 with dialog
 * 2.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

// Shows the track info dialog with only the title and description of the item
final class Audio257534$18 implements Runnable
{
  final Audio257534 activity;
  final AudioItem track;
  
  Audio257534$18(Audio257534 audio, AudioItem item)
  {
    super();
    activity = audio;
    this.track = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
    activity.trackInfoTitle = this.track.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.track.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
