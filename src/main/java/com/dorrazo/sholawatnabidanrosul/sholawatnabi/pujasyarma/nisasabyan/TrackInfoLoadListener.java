package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class TrackInfoLoadListener implements TrackInfoListener {
  final Audio258540 owner;
  final AudioItem item;

  TrackInfoLoadListener(Audio258540 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);

    // The lookup task is cleared and the fields refilled, and the scroll is reset before the
    // pending item is cleared and the dialog shown.
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year blank.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackItem = null;
    owner.showDialog(2);
  }
}
