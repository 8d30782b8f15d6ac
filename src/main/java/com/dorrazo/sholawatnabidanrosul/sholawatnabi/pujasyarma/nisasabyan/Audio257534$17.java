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
    Audio257534.hideLoadingDialog(this$0);
    this$0.trackTitle = this.val$track.title;
    // Without info, artist, album and year are blanked so values from an earlier track do not
    // remain.
    if (trackinfo != null) 
    {
      this$0.trackArtist = trackinfo.artist;
      this$0.trackAlbum = trackinfo.album;
      this$0.trackYear = trackinfo.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = this.val$track.description;
    // Fields are updated before dialog 2 is shown, so it opens with this track's values.
    Audio257534.updateTrackFields(this$0);
    this$0.showingTrackInfo = true;
    Audio257534.refreshTrackViews(this$0);
    this$0.showDialog(2);
  }
}
