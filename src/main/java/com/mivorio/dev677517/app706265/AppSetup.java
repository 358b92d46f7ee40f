package com.mivorio.dev677517.app706265;

import android.os.Environment;

import java.io.File;

/** Start-up work that runs after the component holder and before the service holder. */
public class AppSetup {
    static void init() {
        // CacheSettings holds no Context, so the cache folder is set here from shared storage.
        CacheSettings.cacheDirPath = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev677517.app706265/cache").getPath();
    }
}
