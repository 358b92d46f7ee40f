package com.mivorio.dev677517.app706265;

final class Audio226019_TrackInfoResolveListener
    implements ResolveListener
{

    final Audio226019 activity;
    final AudioItem item;

    @Override
    public final void onResolved(ShoutcastInfo trackDetails)
    {
        activity.showTrackInfoLater(item, trackDetails);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only a bad or missing status page keeps the URL, in lastBadUrl. Every other error code
        // is ignored.
        switch(code)
        {
        case HttpTrackInfoLoader.ERROR_BAD_PAGE:
        case HttpTrackInfoLoader.ERROR_NO_PAGE:
            activity.lastBadUrl = url;
            break;
        default:
            break;
        }
    }

    Audio226019_TrackInfoResolveListener(Audio226019 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
