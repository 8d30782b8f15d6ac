package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class TrackInfoLoadListener implements TrackInfoListener {
  final Audio258540 owner;
  final AudioItem item;

  TrackInfoLoadListener(Audio258540 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    owner.removeDialog(3);

    // The fields are cleared and then refilled, and the views are updated before the dialog is
    // prepared and shown.
    Audio258540.clearTrackInfo(owner);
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
    Audio258540.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    Audio258540.prepareTrackInfoDialog(owner);
    owner.showDialog(2);
  }
}
