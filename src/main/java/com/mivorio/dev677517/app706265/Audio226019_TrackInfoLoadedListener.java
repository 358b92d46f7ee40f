package com.mivorio.dev677517.app706265;

final class Audio226019_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio226019 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result sets empty strings, so no artist, album or year is left over from an
        // earlier track.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.fillTrackInfoViews();
        // This flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.dismissTrackInfoProgress();
        this$0.showDialog(2);
    }

    Audio226019_TrackInfoLoadedListener(Audio226019 audio226019, AudioItem audioitem)
    {
        this$0 = audio226019;
        val$item = audioitem;
    }
}
