package com.mivorio.dev677517.app706265;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Common base of the track-info loaders, so a page can keep and cancel whichever one runs. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Artist, album and year of the retriever's data source; null when it has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
