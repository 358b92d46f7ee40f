package com.mivorio.dev677517.app706265;

final class Audio226029_TrackInfoResolveListener implements ResolveListener {
	private final Audio226029 activity;
	private final AudioItem item;

	Audio226029_TrackInfoResolveListener(Audio226029 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(final ShoutcastInfo result) {
		activity.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only a missing or bad status page keeps the URL on the activity; other codes are ignored.
		switch (code) {
			case HttpTrackInfoLoader.ERROR_BAD_PAGE:
			case HttpTrackInfoLoader.ERROR_NO_PAGE:
				activity.lastBadUrl = url;
				break;
			default:
				break;
		}
	}
}
