package com.mivorio.dev677517.app706265;

/** Receives the result of an {@link HttpTrackInfoLoader}, on the main thread. */
interface ResolveListener {
    void onResolved(ShoutcastInfo info);

    /**
     * Called before {@code onResolved(ShoutcastInfo.empty())} when the status page could not be
     * had. {@code url} is the stream URL; the codes are those of {@link HttpTrackInfoLoader}.
     */
    default void onError(String url, int code) {
    }
}
