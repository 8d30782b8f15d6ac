package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Receives the outcome of loading audio for one track.
 */
final class Audio257534$16 implements Downloader.AudioLoadListener
{
  final Audio257534 this$0;
  final AudioItem val$track;
  
  Audio257534$16(Audio257534 audio257534, AudioItem audioitem)
  {
    super();
    this$0 = audio257534;
    this.val$track = audioitem;
  }
  
  @Override
  public final void onAudioLoaded(AudioTrack audiotrack)
  {
    this$0.showTrackInfo(val$track, audiotrack);
  }
  
  @Override
  public final void onLoadError(String html, int errorType)
  {
    // Only error types -3 and -1 keep the returned page HTML; they show the track's own info.
    // Every other type (-2, the server could not be reached) ends with a toast.
    switch (errorType)
    {
    default: 
      this$0.trackInfoTask = null;
      this$0.trackInfoItem = null;
      this$0.runOnUiThread(new Audio257534$19(this$0));
      return;
    case -3: 
    case -1: 
      this$0.lastBadHtml = html;
      this$0.runOnUiThread(new Audio257534$18(this$0, val$track));
    }
  }
}
