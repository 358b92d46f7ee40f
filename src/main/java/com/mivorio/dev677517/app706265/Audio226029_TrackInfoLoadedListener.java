package com.mivorio.dev677517.app706265;

final class Audio226029_TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio226029 activity;
	private final AudioItem item;

	Audio226029_TrackInfoLoadedListener(Audio226029 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		// The progress dialog is removed first. A null info leaves artist, album and year as empty
		// strings before the track info dialog opens.
		activity.removeDialog(Audio226029.DIALOG_PROGRESS);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoProgress();
		activity.showDialog(Audio226029.DIALOG_TRACK_INFO);
	}
}
