package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Load listener for one AudioItem; a loaded track goes to showTrackInfo.
 */
final class Audio257528$16 implements Downloader.AudioLoadListener {
   final Audio257528 activity;
   final AudioItem item;

   Audio257528$16(Audio257528 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onAudioLoaded(AudioTrack track) {
      this.activity.showTrackInfo(this.item, track);
   }

   @Override
   public final void onLoadError(String data, int errorType) {
      // Error types -3 and -1 store the data in lastPageHtml; -2, an unreachable server, ends the
      // lookup with the error toast; other types are ignored.
      switch(errorType) {
      case -3:
      case -1:
         this.activity.lastPageHtml = data;
         return;
      case -2:
         this.activity.runOnUiThread(new Audio257528$19(this.activity));
         return;
      default:
      }
   }
}
