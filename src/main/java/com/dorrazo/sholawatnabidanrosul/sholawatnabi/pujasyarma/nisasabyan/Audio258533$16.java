package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Forwards a loaded track to the owner and keeps error messages in owner.errorMessage.
 */
final class Audio258533$16 implements AudioTrackLoader.AudioLoadListener {
   final Audio258533 owner;
   final AudioItem item;

   Audio258533$16(Audio258533 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(AudioTrack audioTrack) {
      owner.handleAudioLoaded(this.item, audioTrack);
   }

   @Override
   public final void onMessage(String msg, int flags) {
      // Only flags -3 and -1 store the message; every other value is ignored.
      switch(flags) {
      case -3:
      case -1:
         this.owner.errorMessage = msg;
      default:
      }
   }
}
