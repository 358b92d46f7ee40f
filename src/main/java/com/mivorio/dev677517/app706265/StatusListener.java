package com.mivorio.dev677517.app706265;

/** Told of each status change of a cached track. */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
