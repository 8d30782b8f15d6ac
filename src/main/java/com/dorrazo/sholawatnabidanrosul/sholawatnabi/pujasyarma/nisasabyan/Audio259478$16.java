package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio259478$16
  implements Downloader.AudioLoadListener
{
  final Audio259478 audio;
  final AudioItem item;

  Audio259478$16(Audio259478 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void onAudioLoaded(AudioTrack audioTrack)
  {
    audio.showTrackInfo(item, audioTrack);
  }
  
  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the failing URL on audio, so that stream is not asked again.
    // Every error then ends the lookup with the "unable to get track info" message.
    switch (paramInt)
    {
    case -3: 
    case -1: 
      audio.lastFailedUrl = paramString;
      break;
    default:
      break;
    }
    audio.runOnUiThread(new Audio259478$19(audio));
  }
}
