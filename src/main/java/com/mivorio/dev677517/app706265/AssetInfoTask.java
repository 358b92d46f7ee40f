/*
 * Reads an asset track's tags off the main thread. doInBackground passes readTags a step that
 * points the retriever at the asset's start offset and length inside its descriptor. onPostExecute
 * casts the result to TrackInfo and hands it to the listener.
 */
package com.mivorio.dev677517.app706265;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset track from its descriptor. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor fd = params[0];
        return readTags(retriever -> retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfoLoaded((TrackInfo) result);
    }
}
