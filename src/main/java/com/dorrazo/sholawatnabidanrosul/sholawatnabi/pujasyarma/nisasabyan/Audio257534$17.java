package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Fills the track fields from the fetched info and then shows dialog 2.
 */
final class Audio257534$17 implements TrackInfoListener
{
  final Audio257534 this$0;
  final AudioItem val$track;
  
  Audio257534$17(Audio257534 audio257534, AudioItem audioitem)
  {
    super();
    this$0 = audio257534;
    this.val$track = audioitem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = this.val$track.title;
    // Without info, artist, album and year are blanked so values from an earlier track do not
    // remain.
    if (trackinfo != null) 
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$track.description;
    // Fields are updated before dialog 2 is shown, so it opens with this track's values.
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.trackInfoItem = null;
    this$0.showDialog(2);
  }
}
