/*
 * Shows track info built only from an AudioItem. It closes the progress dialog and fills the
 * owner's fields with the item's title and description, with blank artist, album, year and
 * shoutcast values.
 */
package com.mivorio.dev677517.app706265;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio226033 owner;

    final AudioItem item;

    ShowTrackInfoRunnable(final Audio226033 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio226033.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.dismissTrackInfoProgress();
        this.owner.trackInfoTitle = this.item.title;
        // Blanked so values from an earlier track are not shown.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.fillTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio226033.DIALOG_TRACK_INFO);
    }

}
