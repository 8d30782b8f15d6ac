package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Forwards a loaded track to the owner and keeps error messages in owner.lastBadHtml.
 */
final class Audio258533$16 implements Downloader.AudioLoadListener {
   final Audio258533 owner;
   final AudioItem item;

   Audio258533$16(Audio258533 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onAudioLoaded(AudioTrack audioTrack) {
      owner.showTrackInfo(this.item, audioTrack);
   }

   @Override
   public final void onLoadError(String msg, int flags) {
      // Only flags -3 and -1 store the message; -2, an unreachable server, ends the lookup with the
      // error toast; every other value is ignored.
      switch(flags) {
      case -3:
      case -1:
         this.owner.lastBadHtml = msg;
         break;
      case -2:
         this.owner.runOnUiThread(new Audio258533$19(this.owner));
         break;
      default:
      }
   }
}
