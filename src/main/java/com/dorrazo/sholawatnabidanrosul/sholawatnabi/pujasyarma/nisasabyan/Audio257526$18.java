package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other track-info
 * field.
 */
final class Audio257526$18 implements Runnable {
    final Audio257526 this$0;
    final AudioItem val$item;

    Audio257526$18(Audio257526 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first so it never overlaps dialog 2.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshIcon();
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
