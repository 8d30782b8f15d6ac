/*
 * Receives the result of a track info lookup for one audio item, fills the activity's track info
 * fields from it and from the item, clears the pending task and item, and replaces dialog 3 with
 * dialog 2.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio257534$17 implements TrackInfoListener
{
  final Audio257534 activity;
  final AudioItem track;
  
  Audio257534$17(Audio257534 audio, AudioItem item)
  {
    super();
    activity = audio;
    this.track = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = this.track.title;
    // With no TrackInfo, the artist, album and year are set to empty strings instead of null, so
    // only the item's own title and description carry content.
    if (trackinfo != null) 
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.track.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.trackInfoItem = null;
    activity.showDialog(2);
  }
}
