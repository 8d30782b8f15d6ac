/*
 * Opens dialog 2 for an AudioItem without looked-up metadata. It fills only the title and
 * description from the item, blanks the other track fields and resets the scroll position, after
 * removing dialog 3 and the refresh icon.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio257526$18 implements Runnable {
    final Audio257526 activity;
    final AudioItem item;

    Audio257526$18(Audio257526 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshIcon();
        // The pending item is cleared before the fields are filled.
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
