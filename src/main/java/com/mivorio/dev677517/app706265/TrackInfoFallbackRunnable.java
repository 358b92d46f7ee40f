/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast blanked, after closing the progress dialog.
 */
package com.mivorio.dev677517.app706265;

final class TrackInfoFallbackRunnable implements Runnable {
	private final Audio226026 activity;
	private final AudioItem item;

	TrackInfoFallbackRunnable( Audio226026 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void run() {
    	activity.removeDialog( Audio226026.DIALOG_GETTING_TRACK_INFO );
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
		activity.showDialog( Audio226026.DIALOG_TRACK_INFO );
	}
}
