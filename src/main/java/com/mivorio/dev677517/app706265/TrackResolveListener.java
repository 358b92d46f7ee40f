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
    public final void onError(final String html, final int result) {
        // Only results -1 and -3 keep the returned HTML on the owner; every other code is ignored.
        switch (result) {
            case -1:
            case -3:
                this.owner.lastBadHtml = html;
                break;
            case -2:
            default:
                break;
        }
    }

}
