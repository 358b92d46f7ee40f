package com.mivorio.dev677517.app706265;

/**
 * Shows details with only the item's title and description. The info and note fields are cleared.
 */
final class Audio226024_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio226024 activity;
  final AudioItem item;

  Audio226024_TrackInfoFallbackRunnable(Audio226024 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // The progress dialog is removed before the track info dialog is shown.
    activity.removeDialog(Audio226024.TRACK_INFO_PROGRESS_DIALOG);
    activity.clearTrackInfo();
    activity.dismissTrackInfoProgress();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.fillTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio226024.TRACK_INFO_DIALOG);
  }
}
