package com.mivorio.dev677517.app706265;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and answers SAVED, CANCELLED or
 * ERROR by broadcast. A save stopped by onDestroy leaves the file as it was.
 */
public class AudioCacheSaver extends IntentService {

    /** Set on the main thread in onDestroy and read on the worker thread. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String name = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev677517.app706265.extra.AUDIO_CACHE");
        String action = "com.mivorio.dev677517.app706265.AudioCacheSaver.broadcast.SAVED";
        try {
            // Written to a temporary file first, so the named file is replaced only when complete.
            String tempName = name + ".tmp";
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(openFileOutput(tempName, Context.MODE_PRIVATE)));
            try {
                out.writeUTF(map.cacheDirPath);
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    if (cancelled)
                        break;
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                    out.writeUTF(item.path);
                    out.writeBoolean(item.downloaded);
                }
            } finally {
                out.close();
            }
            if (cancelled) {
                deleteFile(tempName);
                action = "com.mivorio.dev677517.app706265.AudioCacheSaver.broadcast.CANCELLED";
            } else if (!getFileStreamPath(tempName).renameTo(getFileStreamPath(name))) {
                action = "com.mivorio.dev677517.app706265.AudioCacheSaver.broadcast.ERROR";
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev677517.app706265.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev677517.app706265.extra.FILENAME", name);
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
