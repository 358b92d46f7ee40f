/*
 * Receives loaded TrackInfo for an AudioItem and shows the track info dialog. It combines the
 * item's title and description with the artist, album and year from the loader, then closes the
 * progress indicator.
 */
package com.mivorio.dev677517.app706265;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio226033 owner;

    final AudioItem item;

    TrackInfoCallback(final Audio226033 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(Audio226033.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty strings for artist, album and year.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.fillTrackInfoViews();
        // All fields are set before the track info dialog is shown, so it is built from this item's data.
        this.owner.showingTrackInfo = true;
        this.owner.dismissTrackInfoProgress();
        this.owner.showDialog(Audio226033.DIALOG_TRACK_INFO);
    }

}
