package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

final class Audio259478$16
  implements Downloader.AudioLoadListener
{
  final Audio259478 audio;
  final AudioItem item;

  Audio259478$16(Audio259478 paramAudio, AudioItem paramAudioItem)
  {
    audio = paramAudio;
    item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(AudioTrack paramAudioTrack)
  {
    audio.showTrackInfo(item, paramAudioTrack);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the failing URL on audio. Any other error code is ignored.
    switch (paramInt)
    {
    case -3: 
    case -1: 
      audio.lastFailedUrl = paramString;
      break;
    default:
      break;
    }
  }
}
