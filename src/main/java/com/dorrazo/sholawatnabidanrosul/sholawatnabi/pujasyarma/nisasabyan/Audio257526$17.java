/*
 * Receives the looked-up track info for one AudioItem and shows it. It removes dialog 3, hides the
 * refresh icon, fills the activity's track-info fields from the item and the result, clears the
 * pending item and opens dialog 2.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio257526$17 implements TrackInfoListener {
    final Audio257526 activity;
    final AudioItem item;

    Audio257526$17(Audio257526 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshIcon();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The shoutcast field is cleared in both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // All fields are set before showDialog(2) runs.
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
