/*
 * Fills the activity's track-info fields from a finished lookup, then closes the progress dialog
 * (id 3) and shows the track-info dialog (id 2). The title always comes from the item, not from
 * the lookup.
 */
package com.mivorio.dev677517.app706265;

final class ShowTrackInfoLoadedListener implements TrackInfoListener {
	final Audio226035 activity;
	final AudioItem item;
	
	ShowTrackInfoLoadedListener(Audio226035 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3); // getting track info
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if(info != null) {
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
		activity.showDialog(2); // track info dialog
	}
};
