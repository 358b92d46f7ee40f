package com.mivorio.dev677517.app706265;

final class Audio226029_TrackInfoFallbackRunnable implements Runnable {
	private final Audio226029 activity;
	private final AudioItem item;

	Audio226029_TrackInfoFallbackRunnable(Audio226029 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// With no track info available, only the title and description come from the item; the
		// other fields are emptied before the track info dialog opens.
		activity.removeDialog(Audio226029.DIALOG_PROGRESS);
		activity.clearTrackInfo();
		activity.dismissTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio226029.DIALOG_TRACK_INFO);
	}
}
