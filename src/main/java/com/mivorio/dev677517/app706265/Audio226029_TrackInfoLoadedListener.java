package com.mivorio.dev677517.app706265;

final class Audio226029_TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio226029 owner;
	private final AudioItem item;

	Audio226029_TrackInfoLoadedListener(Audio226029 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		// Dialog 3 is removed first. A null info leaves artist, album and year as empty strings
		// before dialog 2 opens.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.dismissTrackInfoProgress();
		owner.showDialog(2);
	}
}
