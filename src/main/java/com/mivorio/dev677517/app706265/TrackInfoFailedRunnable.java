/*
 * Closes the track-info progress dialog (id 3) and tells the user, with a long toast, that the
 * track info could not be fetched.
 */
package com.mivorio.dev677517.app706265;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio226035 activity;
	
	TrackInfoFailedRunnable(Audio226035 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3); // getting track info progress dialog
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
