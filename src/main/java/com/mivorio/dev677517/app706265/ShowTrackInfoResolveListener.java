package com.mivorio.dev677517.app706265;

final class ShowTrackInfoResolveListener implements ResolveListener {
	final Audio226035 activity;
	final AudioItem item;
	
	ShowTrackInfoResolveListener(Audio226035 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResolved(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
	
	/**
	 * Only a bad or missing status page records the URL in lastBadUrl; every other failure type
	 * is ignored here.
	 */
	@Override
	public final void onError(String url, int type) {
		switch(type) {
			case HttpTrackInfoLoader.ERROR_BAD_PAGE:
			case HttpTrackInfoLoader.ERROR_NO_PAGE:
				activity.lastBadUrl = url;
				break;
			default:
				break;
		}
	}
}
