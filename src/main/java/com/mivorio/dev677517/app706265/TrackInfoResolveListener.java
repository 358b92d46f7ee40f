package com.mivorio.dev677517.app706265;

final class TrackInfoResolveListener implements ResolveListener {
	private final Audio226026 activity;
	private final AudioItem item;

	TrackInfoResolveListener( Audio226026 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onResolved( ShoutcastInfo results ) {
    	activity.showTrackInfo( item, results );
    }

	@Override
    public final void onError( String url, int errStatus ) {
    	// Only a bad or missing status page records the URL in lastBadUrl. Every other status is ignored.
    	switch ( errStatus ) {
	    	case HttpTrackInfoLoader.ERROR_BAD_PAGE:
	    	case HttpTrackInfoLoader.ERROR_NO_PAGE:
	    		activity.lastBadUrl = url;
	    		break;
    		default:
    	}
    }
}
