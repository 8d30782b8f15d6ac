package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

// Shows the track info dialog with only the title and description of the item
final class Audio257534$18 implements Runnable
{
  final Audio257534 this$0;
  final AudioItem val$track;
  
  Audio257534$18(Audio257534 audio257534, AudioItem audioitem)
  {
    super();
    this$0 = audio257534;
    this.val$track = audioitem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoItem = null;
    // Everything except title and description is blanked so nothing from an earlier track remains.
    this$0.trackInfoTitle = this.val$track.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$track.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    // Shown only after the fields are set, so the dialog opens with this track's values.
    this$0.showDialog(2);
  }
}
