package com.mivorio.dev677517.app706265;

import android.widget.Toast;

final class Audio226024_TrackInfoFailedRunnable
  implements Runnable
{
  final Audio226024 this$0;

  Audio226024_TrackInfoFailedRunnable(Audio226024 paramAudio226024)
  {
    this.this$0 = paramAudio226024;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Removes dialog 3, then shows a long toast; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
