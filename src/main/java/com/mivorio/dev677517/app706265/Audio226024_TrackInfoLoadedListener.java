package com.mivorio.dev677517.app706265;

final class Audio226024_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio226024 this$0;
  final AudioItem val$item;

  Audio226024_TrackInfoLoadedListener(Audio226024 paramAudio226024, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio226024;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before the details are filled and dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null TrackInfo leaves the three info fields empty rather than null.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.fillTrackInfoViews();
    // Set only after every detail field holds its new value.
    this.this$0.showingTrackInfo = true;
    this.this$0.dismissTrackInfoProgress();
    this.this$0.showDialog(2);
  }
}
