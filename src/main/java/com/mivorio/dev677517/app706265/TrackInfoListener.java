package com.mivorio.dev677517.app706265;

/** Receives the tags read by an {@link AssetInfoTask} or {@link FileTrackInfoTask}, on the main thread. */
interface TrackInfoListener {
    /** {@code info} is null when the track has no tags or could not be read. */
    void onTrackInfoLoaded(TrackInfo info);
}
