/*
 * Closes dialog 3 and clears the owner's lookup task and pending item. It then fills the
 * track-info fields from the item alone, leaving artist, album, year and shoutcast blank and
 * resetting the scroll, and shows dialog 2.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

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

    owner.trackInfoTask = null;
    // Here the pending item is cleared before the fields are set.
    owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
