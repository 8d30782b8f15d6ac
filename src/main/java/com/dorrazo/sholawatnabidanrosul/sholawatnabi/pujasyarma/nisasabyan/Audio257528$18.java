/*
 * Opens dialog 2 for an AudioItem without looked-up metadata. It keeps only the item's title and
 * description, blanks the other track fields, and first removes dialog 3, the refresh progress and
 * infoLoader.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio257528$18 implements Runnable {
   final Audio257528 activity;
   final AudioItem item;

   Audio257528$18(Audio257528 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.hideRefreshProgress();
      // Clearing infoLoader here matches the path that does receive track info.
      this.activity.infoLoader = null;
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.pendingItem = null;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
