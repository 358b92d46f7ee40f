package com.mivorio.dev677517.app706265;

final class Audio226024$17
  implements TrackInfoListener
{
  final Audio226024 this$0;
  final AudioItem val$item;

  Audio226024$17(Audio226024 paramAudio226024, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio226024;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before the details are filled and dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio226024.access$5100(this.this$0);
    this.this$0.detailName = this.val$item.name;
    // A null TrackInfo leaves the three info fields empty rather than null.
    if (paramTrackInfo != null)
    {
      this.this$0.detailPrimaryInfo = paramTrackInfo.primaryInfo;
      this.this$0.detailSecondaryInfo = paramTrackInfo.secondaryInfo;
      this.this$0.detailExtraInfo = paramTrackInfo.extraInfo;
    }
    else
    {
      this.this$0.detailPrimaryInfo = "";
      this.this$0.detailSecondaryInfo = "";
      this.this$0.detailExtraInfo = "";
    }
    this.this$0.detailNote = "";
    this.this$0.detailSource = this.val$item.source;
    Audio226024.access$4900(this.this$0);
    // Set only after every detail field holds its new value.
    this.this$0.detailsUpdated = true;
    Audio226024.access$5300(this.this$0);
    this.this$0.showDialog(2);
  }
}
