/*
 * Shows the track info dialog using only the audio item's title and description: dialogs 3 and 2
 * are removed, artist, album, year and trackInfoShoutcast are set empty, and the pending lookup is
 * cleared before dialog 2 is shown, which matches the null-info case in Audio260244$17.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio260244$18 implements Runnable {
    final Audio260244 activity;
    final AudioItem item;

    Audio260244$18(Audio260244 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.removeDialog(2);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.gettingTrackInfo = null;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
