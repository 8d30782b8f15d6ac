/*
 * Fallback for when no track info is available: closes dialog 3, fills the owner's track-info
 * fields with only the item's title and description, scrolled to the top, and shows dialog 2.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio258533$18 implements Runnable {
   final Audio258533 owner;
   final AudioItem item;

   Audio258533$18(Audio258533 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.pendingTrackItem = null;
      owner.trackInfoTitle = this.item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
