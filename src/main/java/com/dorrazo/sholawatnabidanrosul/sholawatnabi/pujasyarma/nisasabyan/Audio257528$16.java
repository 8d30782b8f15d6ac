package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Load listener for one AudioItem; a loaded track goes to showTrackInfo.
 */
final class Audio257528$16 implements Downloader.AudioLoadListener {
   final Audio257528 this$0;
   final AudioItem val$item;

   Audio257528$16(Audio257528 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onAudioLoaded(AudioTrack track) {
      this.this$0.showTrackInfo(this.val$item, track);
   }

   @Override
   public final void onLoadError(String data, int errorType) {
      // Error types -3 and -1 store the data in lastPageHtml; -2, an unreachable server, ends the
      // lookup with the error toast; other types are ignored.
      switch(errorType) {
      case -3:
      case -1:
         this.this$0.lastPageHtml = data;
         return;
      case -2:
         this.this$0.runOnUiThread(new Audio257528$19(this.this$0));
         return;
      default:
      }
   }
}
