/*
 * Fills the activity's track info fields once track details arrive, then shows the track info
 * dialog. Title and description always come from the audio item; artist, album and year come from
 * the loaded info.
 */
package com.mivorio.dev677517.app706265;

final class Audio226024_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio226024 activity;
  final AudioItem item;

  Audio226024_TrackInfoLoadedListener(Audio226024 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    // The progress dialog is removed before the details are filled and the track info dialog is shown.
    activity.removeDialog(Audio226024.TRACK_INFO_PROGRESS_DIALOG);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null info still shows the dialog, with artist, album and year left as empty strings.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here, whatever info holds.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.fillTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.dismissTrackInfoProgress();
    activity.showDialog(Audio226024.TRACK_INFO_DIALOG);
  }
}
