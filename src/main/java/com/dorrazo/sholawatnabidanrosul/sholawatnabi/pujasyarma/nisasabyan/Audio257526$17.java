package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Fills the track-info fields for one item and then opens dialog 2.
 */
final class Audio257526$17 implements TrackInfoListener {
    final Audio257526 this$0;
    final AudioItem val$item;

    Audio257526$17(Audio257526 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before anything else so it is gone when dialog 2 appears.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshIcon();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result leaves artist, album and year empty rather than null. Title and
        // description always come from the item.
        if(trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
