/*
 * Loads a track's tags off the main thread: doInBackground hands readTags a callback that points
 * the retriever at the given path, and onPostExecute passes the TrackInfo result to the listener.
 */
package com.mivorio.dev677517.app706265;

import java.util.HashMap;

/** Reads the tags of a file track, given its path or its http(s) URL. */
final class FileTrackInfoTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    FileTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        final String path = params[0];
        return readTags(retriever -> {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
        });
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfoLoaded((TrackInfo) result);
    }
}
