package com.mivorio.dev677517.app706265;

import android.widget.Toast;

final class Audio226019_TrackInfoFailedRunnable
    implements Runnable
{

    final Audio226019 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // This removes dialog 3 and shows a toast, where 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio226019_TrackInfoFailedRunnable(Audio226019 audio226019)
    {
        this$0 = audio226019;
    }
}
