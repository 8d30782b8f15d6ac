package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Shows the info dialog for one item; null track info still opens it, with empty fields.
 */
final class Audio260223$17
  implements TrackInfoListener
{
  final Audio260223 activity;
  final AudioItem item;

  Audio260223$17(Audio260223 paramAudio260223, AudioItem paramAudioItem)
  {
    this.activity = paramAudio260223;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio260223.access$5100(this.activity);
    this.activity.trackName = this.item.name;
    // The two branches differ only in whether title, artist and album come from the track info.
    if (paramTrackInfo != null)
    {
      this.activity.trackTitle = paramTrackInfo.title;
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      // The comment field is always cleared, even when info is present.
      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      Audio260223.access$4900(this.activity);
      this.activity.showTrackInfo = true;
      Audio260223.access$5300(this.activity);
      this.activity.showDialog(2);
      return;
    }
    this.activity.trackTitle = "";
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Audio260223.access$4900(this.activity);
    this.activity.showTrackInfo = true;
    Audio260223.access$5300(this.activity);
    this.activity.showDialog(2);
  }
}
