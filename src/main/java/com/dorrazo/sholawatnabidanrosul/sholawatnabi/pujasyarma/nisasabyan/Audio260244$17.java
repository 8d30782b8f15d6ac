/*
 * Shows track info for one audio item once it arrives: dialogs 3 and 2 are removed, then the
 * activity's track info fields are filled from the item and the info, with empty strings when the
 * info is null.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio260244$17 implements TrackInfoListener {
    final Audio260244 activity;
    final AudioItem item;

    Audio260244$17(Audio260244 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.removeDialog(2);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Clearing gettingTrackInfo and trackInfoTask and setting showingTrackInfo marks the
        // lookup as finished before dialog 2 is shown again.
        activity.gettingTrackInfo = null;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
