/*
 * Receives track info for an item, closes dialog 3, clears the pending task and item, copies the
 * title, description and any artist, album and year into the owner's fields, and then shows dialog
 * 2.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio258533$17 implements TrackInfoListener {
   final Audio258533 owner;
   final AudioItem item;

   Audio258533$17(Audio258533 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and year left empty.
      if(info != null) {
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
         owner.trackInfoYear = info.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingTrackItem = null;
      owner.showDialog(2);
   }
}
