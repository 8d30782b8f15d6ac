package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Bound to one AudioItem. A loaded track goes to owner.showTrackInfo with that item, and an error
 * records its message, or, when the server cannot be reached, shows the track-info error toast.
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
  public final void onAudioLoaded(AudioTrack track) { owner.showTrackInfo(item, track); }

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
      owner.runOnUiThread(new TrackInfoErrorTask(owner));
      break;
    }
  }
}
