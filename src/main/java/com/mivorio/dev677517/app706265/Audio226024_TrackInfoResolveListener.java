package com.mivorio.dev677517.app706265;

/**
 * Resolve listener bound to the item captured when it was created.
 */
final class Audio226024_TrackInfoResolveListener
  implements ResolveListener
{
  final Audio226024 activity;
  final AudioItem item;

  Audio226024_TrackInfoResolveListener(Audio226024 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    // Only a bad or missing status page keeps the URL in lastBadUrl. Other codes are ignored.
    case HttpTrackInfoLoader.ERROR_BAD_PAGE:
    case HttpTrackInfoLoader.ERROR_NO_PAGE:
      activity.lastBadUrl = url;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onResolved(ShoutcastInfo info)
  {
    activity.showTrackInfoLater(item, info);
  }
}
