package com.mivorio.dev677517.app706265;

import android.widget.Toast;

final class Audio226029_TrackInfoFailedRunnable implements Runnable {
	private final Audio226029 activity;

	Audio226029_TrackInfoFailedRunnable(Audio226029 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes the progress dialog and shows a long toast instead of track details.
		activity.removeDialog(Audio226029.DIALOG_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
