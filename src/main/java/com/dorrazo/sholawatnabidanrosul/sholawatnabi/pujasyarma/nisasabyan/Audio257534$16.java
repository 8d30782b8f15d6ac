package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Receives the outcome of loading audio for one track.
 */
final class Audio257534$16 implements AudioLoader.AudioLoadListener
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
    Audio257534.showTrackInfo(this$0, val$track, audiotrack);
  }
  
  @Override
  public final void onLoadError(String html, int errorType)
  {
    // Only error types -3 and -1 keep the returned page HTML. Every other type is ignored.
    switch (errorType)
    {
    default: 
      return;
    case -3: 
    case -1: 
      this$0.lastPageHtml = html;
    }
  }
}
