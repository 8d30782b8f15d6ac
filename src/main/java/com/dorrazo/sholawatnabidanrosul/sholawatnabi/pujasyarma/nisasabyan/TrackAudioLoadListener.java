package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Bound to one AudioItem. A loaded track goes to owner.showTrackInfo with that item, and an error
 * only records its message.
 */
final class TrackAudioLoadListener
  implements Downloader.AudioLoadListener
{
  final Audio258540 owner;
  final AudioItem item;

  TrackAudioLoadListener(Audio258540 owner,
                         AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onAudioLoaded(DownloadedAudio track) { owner.showTrackInfo(item, track); }

  @Override
  public final void onLoadError(String message,
                                int downloaderError) {
    // Only the error codes -3 and -1 keep the message.
    switch (downloaderError) {
    case -3:
    case -1:
      owner.lastBadHtml = message;
      break;
    default:
      break;
    }
  }
}
