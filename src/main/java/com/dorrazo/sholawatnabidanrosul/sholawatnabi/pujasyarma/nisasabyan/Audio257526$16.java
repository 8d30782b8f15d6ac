package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Load listener bound to one AudioItem; a loaded track goes to showTrackInfo.
 */
final class Audio257526$16 implements Downloader.AudioLoadListener {
    final Audio257526 activity;
    final AudioItem item;

    Audio257526$16(Audio257526 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onAudioLoaded(AudioTrack track) {
        this.activity.showTrackInfo(this.item, track);
    }

    @Override
    public final void onLoadError(String data, int errorType) {
        // Error types -3 and -1 keep the data in lastErrorHtml; -2 (server unreachable) closes the
        // progress dialog with a toast; any other type is ignored.
        switch(errorType) {
        case -3:
        case -1:
            this.activity.lastErrorHtml = data;
            return;
        case -2:
            this.activity.runOnUiThread(new Audio257526$19(this.activity));
            return;
        default:
        }
    }
}
