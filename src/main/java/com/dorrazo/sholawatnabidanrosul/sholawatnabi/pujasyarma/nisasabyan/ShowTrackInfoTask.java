package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Opens the track-info dialog with only the item's title and description, leaving every other
 * field empty.
 */
final class ShowTrackInfoTask
  implements Runnable
{
  final Audio258540 owner;
  final AudioItem item;

  ShowTrackInfoTask(Audio258540 owner,
                    AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);

    Audio258540.clearTrackInfo(owner);
    // Here the dialog is prepared before the fields are set.
    Audio258540.prepareTrackInfoDialog(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio258540.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
