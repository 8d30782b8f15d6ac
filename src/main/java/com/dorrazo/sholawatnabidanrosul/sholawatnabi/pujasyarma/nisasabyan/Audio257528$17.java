/*
 * Receives the looked-up track info for one AudioItem and shows it. It removes dialog 3, hides the
 * refresh progress and fills the activity's track fields. It then clears the pending item and
 * infoLoader before opening dialog 2.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio257528$17 implements TrackInfoListener {
   final Audio257528 activity;
   final AudioItem item;

   Audio257528$17(Audio257528 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.hideRefreshProgress();
      this.activity.trackTitle = this.item.title;
      // A null result still opens the dialog, with empty artist, album and year.
      if(trackInfo != null) {
         this.activity.trackArtist = trackInfo.artist;
         this.activity.trackAlbum = trackInfo.album;
         this.activity.trackYear = trackInfo.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      // The shoutcast field is cleared in both branches.
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.pendingItem = null;
      this.activity.showingTrackInfo = true;
      // infoLoader is dropped once its result has been used.
      this.activity.infoLoader = null;
      this.activity.showDialog(2);
   }
}
