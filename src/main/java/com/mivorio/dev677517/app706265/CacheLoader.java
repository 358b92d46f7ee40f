package com.mivorio.dev677517.app706265;

/** The audio cache: the state of each track, keyed by its uri, and the folder of its files. */
public interface CacheLoader {
    void setProgress(String uri, int progress);
    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);
    void setStatus(String uri, CacheItem.CacheState status);
    void setPath(String uri, String path);
    void setDownloaded(String uri, boolean downloaded);
    /** Never null: a uri with no entry gives CacheItem.empty(). */
    CacheItem getItem(String uri);
    String getCacheDirPath();
    boolean hasItem(String uri);
    /** True when the track's file has been downloaded. */
    boolean isCached(String uri);
    CacheItem.CacheState getStatus(String uri);
    /** "" when no path is recorded. */
    String getPath(String uri);
    String getFileKey(String uri);
    /** A path under the cache folder where no file exists yet. */
    String newPath(String uri);
    void setListener(StatusListener listener);
}
