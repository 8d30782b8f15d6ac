/*
 * Takes the track info result for one item, closes dialog 3, clears the pending task, fills the
 * activity's track info fields from the item and the result, then opens dialog 2.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio260223$17
  implements TrackInfoListener
{
  final Audio260223 activity;
  final AudioItem item;

  Audio260223$17(Audio260223 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed first, so it is gone on both the filled and the null path.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // The two branches differ only in whether year, artist and album come from the track info.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoYear = paramTrackInfo.year;
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      // The Shoutcast field is always cleared, even when info is present.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoItem = null;
      this.activity.showDialog(2);
      return;
    }
    // A null result stores empty strings, not null, in year, artist and album.
    this.activity.trackInfoYear = "";
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoItem = null;
    this.activity.showDialog(2);
  }
}
