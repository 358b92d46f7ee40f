package com.mivorio.dev677517.app706265;

/**
 * Resolve listener bound to the item captured when it was created.
 */
final class Audio226024_TrackInfoResolveListener
  implements ResolveListener
{
  final Audio226024 this$0;
  final AudioItem val$item;

  Audio226024_TrackInfoResolveListener(Audio226024 paramAudio226024, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio226024;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
    case -3:
    case -1:
      this.this$0.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onResolved(ShoutcastInfo paramTrackResult)
  {
    this.this$0.showTrackInfoLater(this.val$item, paramTrackResult);
  }
}
