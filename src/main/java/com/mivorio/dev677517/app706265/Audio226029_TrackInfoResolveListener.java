package com.mivorio.dev677517.app706265;

final class Audio226029_TrackInfoResolveListener implements ResolveListener {
	private final Audio226029 owner;
	private final AudioItem item;

	Audio226029_TrackInfoResolveListener(Audio226029 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(final ShoutcastInfo result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(final String badHtml, final int forecastAnyway) {
		// Only codes -3 and -1 keep the failing HTML on the owner; any other code is ignored.
		switch (forecastAnyway) {
			case -3:
			case -1:
				owner.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}
}
