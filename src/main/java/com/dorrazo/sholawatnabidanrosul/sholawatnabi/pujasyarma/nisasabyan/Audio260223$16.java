/*
 * Passes audio load results back to the activity: a loaded track is shown with the stored item,
 * and some load errors are recorded on the activity.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio260223$16
  implements Downloader.AudioLoadListener
{
  final Audio260223 activity;
  final AudioItem item;

  Audio260223$16(Audio260223 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onAudioLoaded(AudioTrack audioTrack)
  {
    this.activity.showTrackInfo(this.item, audioTrack);
  }

  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 fall through to the assignment below, which keeps paramString in
    // lastBadHtml; any other code returns with nothing changed.
    switch (paramInt)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = paramString;
  }
}
