package com.mivorio.dev677517.app706265;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file track, given its path or its http(s) URL. */
final class FileTrackInfoTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    FileTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        String path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A missing file or one the decoder cannot read: no tags.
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

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfoLoaded((TrackInfo) result);
    }
}
