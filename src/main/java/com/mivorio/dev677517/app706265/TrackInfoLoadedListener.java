/*
 * Fills the track info dialog from a loaded TrackInfo: title and description come from the item,
 * and artist, album and year come from info, or are blanks when it is null. The shoutcast field is
 * always cleared before the dialog is shown.
 */
package com.mivorio.dev677517.app706265;

final class TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio226026 activity;
	private final AudioItem item;

	TrackInfoLoadedListener( Audio226026 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onTrackInfoLoaded( TrackInfo info ) {
    	activity.removeDialog( Audio226026.DIALOG_GETTING_TRACK_INFO );
    	activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
    	if ( info != null ) {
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
		activity.showDialog( Audio226026.DIALOG_TRACK_INFO );
	}
}
