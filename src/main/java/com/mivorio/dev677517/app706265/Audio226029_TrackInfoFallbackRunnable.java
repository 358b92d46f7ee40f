package com.mivorio.dev677517.app706265;

final class Audio226029_TrackInfoFallbackRunnable implements Runnable {
	private final Audio226029 owner;
	private final AudioItem item;

	Audio226029_TrackInfoFallbackRunnable(Audio226029 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// With no track info available, only the title and description come from the item; the
		// other fields are emptied before dialog 2 opens.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.dismissTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
