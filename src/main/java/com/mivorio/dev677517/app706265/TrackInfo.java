package com.mivorio.dev677517.app706265;

/** Tags of an asset or file track; a tag the file lacks is null. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
