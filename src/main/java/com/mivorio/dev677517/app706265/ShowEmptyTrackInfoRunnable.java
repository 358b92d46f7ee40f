package com.mivorio.dev677517.app706265;

final class ShowEmptyTrackInfoRunnable implements Runnable {
	final Audio226035 activity;
	final AudioItem item;
	
	/*
	 * don't know artist, album or year of track
	 */
	ShowEmptyTrackInfoRunnable(Audio226035 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows the track info dialog with only this item's title and description. Artist, album, year
	 * and shoutcast are set to empty strings.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3); // getting track info progress dialog
		activity.clearTrackInfo();
		activity.dismissTrackInfoProgress();
		activity.trackInfoTitle = item.title; // item title, not stream title
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2); // track info dialog					
	}
};
