/*
 * Callback that fills the activity's track info fields and opens the track info dialog once
 * loading ends. Title and description always come from the held item. Artist, album and year come
 * from the loaded info, or become empty strings when it is null. The shoutcast field is always
 * blanked.
 */
package com.mivorio.dev677517.app706265;

final class Audio226019_TrackInfoLoadedListener
    implements TrackInfoListener
{

    /**
     * Both fields are set once by the constructor and only read when the callback fires.
     */
    final Audio226019 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        // The progress dialog is removed before the track info dialog is shown.
        activity.removeDialog(Audio226019.TRACK_INFO_PROGRESS_DIALOG);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.fillTrackInfoViews();
        // This flag is set before the track info dialog is shown.
        activity.showingTrackInfo = true;
        activity.dismissTrackInfoProgress();
        activity.showDialog(Audio226019.TRACK_INFO_DIALOG);
    }

    Audio226019_TrackInfoLoadedListener(Audio226019 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
