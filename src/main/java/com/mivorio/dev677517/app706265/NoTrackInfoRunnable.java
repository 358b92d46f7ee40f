package com.mivorio.dev677517.app706265;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {

    final Audio226033 owner;

    NoTrackInfoRunnable(final Audio226033 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes the progress dialog before the failure toast so the two are not shown together.
        owner.removeDialog(Audio226033.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
