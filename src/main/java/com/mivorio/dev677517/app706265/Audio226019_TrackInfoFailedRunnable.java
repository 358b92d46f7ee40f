/*
 * Removes the TRACK_INFO_PROGRESS_DIALOG dialog from the activity, then shows a long toast saying
 * that track info could not be fetched.
 */
package com.mivorio.dev677517.app706265;

import android.widget.Toast;

final class Audio226019_TrackInfoFailedRunnable
    implements Runnable
{

    final Audio226019 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio226019.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio226019_TrackInfoFailedRunnable(Audio226019 activity)
    {
        this.activity = activity;
    }
}
