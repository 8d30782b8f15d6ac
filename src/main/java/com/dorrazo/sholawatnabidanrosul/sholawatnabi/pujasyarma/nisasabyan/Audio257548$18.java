/*
 * Shows dialog 0x2 without any metadata: only the item's title and description are kept, and
 * artist, album, year and shoutcast are set to empty strings.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio257548$18 implements Runnable {

    final Audio257548   owner;
    final AudioItem item;

    Audio257548$18(Audio257548 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(0x3);
        owner.removeDialog(0x2);
        // Clearing the task and the lookup item before showing the dialog leaves no lookup marked
        // as running.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =
        owner.trackInfoAlbum =
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.gettingTrackItem = null;
        owner.trackInfoShowing = true;
        owner.showDialog(0x2);
    }
}
