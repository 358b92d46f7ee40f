package com.mivorio.dev677517.app706265;

import android.widget.Toast;

final class Audio226029_TrackInfoFailedRunnable implements Runnable {
	private final Audio226029 owner;

	Audio226029_TrackInfoFailedRunnable(Audio226029 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of track details.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
