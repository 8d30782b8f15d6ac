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
      owner.stopTrackInfoTask();
      owner.infoTitle = this.item.title;
      if(info != null) {
         owner.infoArtist = info.artist;
         owner.infoAlbum = info.album;
         owner.infoGenre = info.genre;
      } else {
         owner.infoArtist = "";
         owner.infoAlbum = "";
         owner.infoGenre = "";
      }

      owner.infoComment = "";
      owner.infoPath = this.item.path;
      owner.updateTrackInfo();
      owner.trackInfoReady = true;
      owner.removeTrackInfoCallbacks();
      owner.showDialog(2);
   }
}
