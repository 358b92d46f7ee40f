package com.mivorio.dev677517.app706265;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio226026 activity;

	TrackInfoErrorRunnable( Audio226026 activity ) {
		this.activity = activity;
	}

	/**
	 * Closes the progress dialog and shows a long toast. No track info dialog opens.
	 */
	@Override
    public final void run() {
    	activity.removeDialog( Audio226026.DIALOG_GETTING_TRACK_INFO );
    	Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
