package com.mivorio.dev677517.app706265;

import android.os.Environment;

/**
 * Settings of the audio cache. They hold no Context: the folder of downloaded tracks is set once
 * at app start by AppSetup.init().
 */
public class CacheSettings {
    /** Folder of downloaded tracks. */
    static String cacheDirPath = "";
    /** Whether a track keeps its downloaded mark while its file exists. */
    static boolean keepDownloads = true;
    /** Whether pages start the download of tracks left QUEUED. */
    static boolean autoDownloadQueued = false;

    /** True when the shared storage that holds the cache folder is mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean keepDownloads() {
        return keepDownloads;
    }

    public static boolean isAutoDownloadQueued() {
        return autoDownloadQueued;
    }
}
