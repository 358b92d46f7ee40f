/*
 * When run, removes the activity's track info progress dialog and then shows a long toast saying
 * the track info could not be obtained.
 */
package com.mivorio.dev677517.app706265;

import android.widget.Toast;

final class Audio226024_TrackInfoFailedRunnable
  implements Runnable
{
  final Audio226024 activity;

  Audio226024_TrackInfoFailedRunnable(Audio226024 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio226024.TRACK_INFO_PROGRESS_DIALOG);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
