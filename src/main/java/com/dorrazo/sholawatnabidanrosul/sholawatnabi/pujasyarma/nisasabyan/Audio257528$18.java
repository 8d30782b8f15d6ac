package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Opens dialog 2 with only the item's title and description, clearing all other track fields.
 */
final class Audio257528$18 implements Runnable {
   final Audio257528 this$0;
   final AudioItem val$item;

   Audio257528$18(Audio257528 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Closing dialog 3 first keeps it from overlapping dialog 2.
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshProgress();
      this.this$0.infoLoader = null;
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.pendingItem = null;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
