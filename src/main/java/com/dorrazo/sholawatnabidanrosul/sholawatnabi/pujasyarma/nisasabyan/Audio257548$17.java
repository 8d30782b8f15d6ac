/*
 * Fills the owner's track-info fields from a finished lookup and shows dialog 0x2 with them; title
 * and description always come from the item, while artist, album and year come from the metadata
 * when it is present.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio257548$17 implements TrackInfoListener {

    final Audio257548   owner;
    final AudioItem item;

    Audio257548$17(Audio257548 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        // Removing both dialogs before showDialog(0x2) makes Android build dialog 0x2 again from
        // the new fields instead of reusing the cached one.
        owner.removeDialog(0x3);
        owner.removeDialog(0x2);
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            // With no metadata, this chained assignment sets all three fields to the empty string.
            owner.trackInfoArtist =
            owner.trackInfoAlbum =
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.gettingTrackItem = null;
        // trackInfoShowing is set only after the fields are filled and the lookup item is dropped.
        owner.trackInfoShowing = true;
        owner.trackInfoTask = null;
        owner.showDialog(0x2);
    }
}
