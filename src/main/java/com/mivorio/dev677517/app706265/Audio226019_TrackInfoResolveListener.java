package com.mivorio.dev677517.app706265;

final class Audio226019_TrackInfoResolveListener
    implements ResolveListener
{

    final Audio226019 this$0;
    final AudioItem val$item;

    @Override
    public final void onResolved(ShoutcastInfo trackDetails)
    {
        this$0.showTrackInfoLater(val$item, trackDetails);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message, in lastBadHtml. Every other error code is
        // ignored.
        switch(i)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;
        default:
            break;
        }
    }

    Audio226019_TrackInfoResolveListener(Audio226019 audio226019, AudioItem audioitem)
    {
        this$0 = audio226019;
        val$item = audioitem;
    }
}
