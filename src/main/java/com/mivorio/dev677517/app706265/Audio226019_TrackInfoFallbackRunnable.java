package com.mivorio.dev677517.app706265;

final class Audio226019_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio226019 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.dismissTrackInfoProgress();
        // This fallback shows only the item's title and description and blanks every other field,
        // so earlier track details never show.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.fillTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio226019_TrackInfoFallbackRunnable(Audio226019 audio226019, AudioItem audioitem)
    {
        this$0 = audio226019;
        val$item = audioitem;
    }
}
