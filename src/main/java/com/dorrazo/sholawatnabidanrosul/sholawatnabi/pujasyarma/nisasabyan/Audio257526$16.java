package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Load listener bound to one AudioItem; a loaded track goes to showTrackInfo.
 */
final class Audio257526$16 implements Downloader.AudioLoadListener {
    final Audio257526 this$0;
    final AudioItem val$item;

    Audio257526$16(Audio257526 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onAudioLoaded(AudioTrack track) {
        this.this$0.showTrackInfo(this.val$item, track);
    }

    @Override
    public final void onLoadError(String data, int errorType) {
        // Error types -3 and -1 keep the data in lastErrorHtml; -2 (server unreachable) closes the
        // progress dialog with a toast; any other type is ignored.
        switch(errorType) {
        case -3:
        case -1:
            this.this$0.lastErrorHtml = data;
            return;
        case -2:
            this.this$0.runOnUiThread(new Audio257526$19(this.this$0));
            return;
        default:
        }
    }
}
