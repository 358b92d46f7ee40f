/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and the shoutcast field blanked. It first drops the progress dialog and clears old info. It
 * then fills the views, sets showingTrackInfo and shows the dialog.
 */
package com.mivorio.dev677517.app706265;

final class Audio226019_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio226019 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio226019.TRACK_INFO_PROGRESS_DIALOG);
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
        activity.showDialog(Audio226019.TRACK_INFO_DIALOG);
    }

    Audio226019_TrackInfoFallbackRunnable(Audio226019 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
