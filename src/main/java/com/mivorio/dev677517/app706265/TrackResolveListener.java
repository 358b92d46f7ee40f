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
        // Only a missing or bad status page keeps the URL on the owner; every other code is ignored.
        switch (code) {
            case HttpTrackInfoLoader.ERROR_NO_PAGE:
            case HttpTrackInfoLoader.ERROR_BAD_PAGE:
                this.owner.lastBadUrl = url;
                break;
            case HttpTrackInfoLoader.ERROR_CONNECTION:
            default:
                break;
        }
    }

}
