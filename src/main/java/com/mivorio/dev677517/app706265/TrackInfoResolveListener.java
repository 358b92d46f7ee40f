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
    	// Only statuses -3 and -1 record the URL in lastBadHtml. Every other status is ignored.
    	switch ( errStatus ) {
	    	case -3:
	    	case -1:
	    		activity.lastBadHtml = url;
	    		break;
    		default:
    	}
    }
}
