package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Fills the track fields for one item once the lookup returns, then opens dialog 2.
 */
final class Audio257528$17 implements TrackInfoListener {
   final Audio257528 this$0;
   final AudioItem val$item;

   Audio257528$17(Audio257528 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed first so it is gone before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshProgress();
      this.this$0.trackTitle = this.val$item.title;
      // A null result sets artist, album and year to empty strings. Title and description always
      // come from the item.
      if(trackInfo != null) {
         this.this$0.trackArtist = trackInfo.artist;
         this.this$0.trackAlbum = trackInfo.album;
         this.this$0.trackYear = trackInfo.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.pendingItem = null;
      this.this$0.showingTrackInfo = true;
      this.this$0.infoLoader = null;
      this.this$0.showDialog(2);
   }
}
