package com.mivorio.dev677517.app706265;


final class TrackResolveListener implements ResolveListener {

    final Audio226033 owner;

    final AudioItem item;

    TrackResolveListener(final Audio226033 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(final ShoutcastInfo shoutcastInfo) {
        // Hands the resolved info to the owner together with the item it was requested for.
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -1 and -3 keep the stream URL on the owner; every other code is ignored.
        switch (code) {
            case -1:
            case -3:
                this.owner.lastBadHtml = url;
                break;
            case -2:
            default:
                break;
        }
    }

}
