package com.mivorio.dev677517.app706265;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map written by AudioCacheSaver from the app-private file FILENAME and answers LOADED
 * with it in AUDIO_CACHE, or CANCELLED or ERROR. A file that does not exist yet loads as an empty
 * map, so the cache can be saved under that name later.
 */
public class AudioCacheLoader extends IntentService {

    /** Set on the main thread in onDestroy and read on the worker thread. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String name = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        String action = "com.mivorio.dev677517.app706265.AudioCacheLoader.broadcast.LOADED";
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(name)));
            try {
                map.cacheDirPath = in.readUTF();
                for (int count = in.readInt(); count > 0 && !cancelled; count--) {
                    String uri = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.progress = in.readInt();
                    item.path = in.readUTF();
                    item.downloaded = in.readBoolean();
                    map.items.put(uri, item);
                }
            } finally {
                in.close();
            }
            if (cancelled)
                action = "com.mivorio.dev677517.app706265.AudioCacheLoader.broadcast.CANCELLED";
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet: the empty map is the answer.
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = "com.mivorio.dev677517.app706265.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev677517.app706265.extra.FILENAME", name);
        if (action.equals("com.mivorio.dev677517.app706265.AudioCacheLoader.broadcast.LOADED"))
            reply.putExtra("com.mivorio.dev677517.app706265.extra.AUDIO_CACHE", map);
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
