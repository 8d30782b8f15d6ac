package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * This listener is tied to one item. A loaded track is shown against that item, and errors only
 * record the response text.
 */
final class Audio257548$16 implements Downloader.AudioLoadListener {

    final Audio257548                         owner;
    final AudioItem item;

    Audio257548$16(Audio257548 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAudioLoaded(AudioTrack track) {
        Audio257548.showTrackInfo(owner, item, track);
    }

    @Override
    public final void onLoadError(String json, int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml. An unreachable server (-2) ends the
        // lookup with the "unable to get track info" toast.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = json;
                break;
            case -2:
                new Audio257548$19(owner).run();
                break;
        }
    }
}
