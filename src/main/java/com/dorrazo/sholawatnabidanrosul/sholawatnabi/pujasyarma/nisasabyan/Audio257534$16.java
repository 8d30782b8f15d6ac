package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * Receives the outcome of loading audio for one track.
 */
final class Audio257534$16 implements Downloader.AudioLoadListener
{
  final Audio257534 activity;
  final AudioItem track;
  
  Audio257534$16(Audio257534 audio, AudioItem item)
  {
    super();
    activity = audio;
    this.track = item;
  }
  
  @Override
  public final void onAudioLoaded(AudioTrack audiotrack)
  {
    activity.showTrackInfo(track, audiotrack);
  }
  
  @Override
  public final void onLoadError(String html, int errorType)
  {
    // Only error types -3 and -1 keep the returned page HTML; they show the track's own info.
    // Every other type (-2, the server could not be reached) ends with a toast.
    switch (errorType)
    {
    default: 
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;
      activity.runOnUiThread(new Audio257534$19(activity));
      return;
    case -3: 
    case -1: 
      activity.lastBadHtml = html;
      activity.runOnUiThread(new Audio257534$18(activity, track));
    }
  }
}
