package com.mivorio.dev677517.app706265;

import android.widget.Toast;

final class Audio226019_TrackInfoFailedRunnable
    implements Runnable
{

    final Audio226019 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // This removes dialog 3 and shows a toast, where 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio226019_TrackInfoFailedRunnable(Audio226019 activity)
    {
        this.activity = activity;
    }
}
