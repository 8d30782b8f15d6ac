/*
 * Passes the result of loading one audio item's track back to its activity: a loaded track is
 * shown with the item, error codes -3 and -1 store the text in the activity's lastHtml field, and
 * any other code is ignored.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio260244$16 implements Downloader.AudioLoadListener {
    final Audio260244 activity;
    final AudioItem item;

    Audio260244$16(Audio260244 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onAudioLoaded(AudioTrack audiotrack) {
        activity.showTrackInfo(item, audiotrack);
    }

    @Override
    public final void onLoadError(String s, int i) {
        switch (i) {
        case -3:
        case -1:
            activity.lastHtml = s;
            break;
        }
    }
}
