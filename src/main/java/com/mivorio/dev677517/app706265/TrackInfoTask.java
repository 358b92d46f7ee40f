package com.mivorio.dev677517.app706265;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Common base of the track-info loaders, so a page can keep and cancel whichever one runs. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Gives a retriever the track to read. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Artist, album and year of a track; null when it has none of them or the decoder cannot read
     * it (a missing file, say).
     */
    static TrackInfo readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
