package com.mivorio.dev677517.app706265;

/**
 * Shows details with only the item's title and description. The info and note fields are cleared.
 */
final class Audio226024_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio226024 this$0;
  final AudioItem val$item;

  Audio226024_TrackInfoFallbackRunnable(Audio226024 paramAudio226024, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio226024;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.dismissTrackInfoProgress();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.fillTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
