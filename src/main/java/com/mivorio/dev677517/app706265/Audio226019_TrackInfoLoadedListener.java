package com.mivorio.dev677517.app706265;

final class Audio226019_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio226019 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result sets empty strings, so no artist, album or year is left over from an
        // earlier track.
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
        // This flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.dismissTrackInfoProgress();
        activity.showDialog(2);
    }

    Audio226019_TrackInfoLoadedListener(Audio226019 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
