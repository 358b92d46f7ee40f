/*
 * Runs as an Android service that keeps a cache of downloaded audio keyed by uri, handing every
 * item query and update to the CacheLoader held in `cache`. Work goes to three helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader), each started by startService. Their results
 * come back on the receivers registered in onCreate and are passed on as AudioCache broadcasts.
 * Save and load each track the one name in flight, so a repeat request is dropped. A load of a
 * different cache first saves the current one and waits in queuedName until the save ends. A
 * LOADED result replaces `cache` wholesale, so the status listener has to be attached again there.
 */
package com.mivorio.dev677517.app706265;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService  extends Service
        implements CacheLoader {

    /**
     * Name of the cache file whose contents are in `cache`. It stays empty until a LOADED
     * broadcast for the pending name arrives. requestLoad compares against it, and onDestroy saves
     * back to it.
     */
    private String loadedName = "";
    /**
     * Name of the load now in flight, or empty when there is none. loadCache drops a repeat of it,
     * and the loader receiver only acts on broadcasts that carry this exact name.
     */
    private String pendingLoadName;
    /**
     * Cache name waiting to be loaded once the save in progress ends, whether that save succeeds,
     * is cancelled or fails. It is cleared as soon as loadCache starts that name.
     */
    private String queuedName = "";
    /**
     * Name of the save now in flight, or empty when there is none. saveCache drops a repeat of it,
     * and the saver receiver ignores broadcasts for any other name.
     */
    private String pendingSaveName;

    /**
     * Store that every CacheLoader method here hands off to. It is replaced by the map the loader
     * returns and set to null in onDestroy, after which the delegating methods do nothing or
     * return defaults.
     */
    private CacheLoader cache = new AudioCacheMap();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean saving;
    private boolean loading;
    private final Handler handler = new Handler();
    /**
     * Outside listener set through setListener. It is called after each STATUS_CHANGE broadcast,
     * from the listener attached to `cache`.
     */
    private StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    /**
     * Returning true asks Android to call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a null map or the shared EMPTY instance, compared by identity, so the
        // setListener call below and every later delegation work on a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Each status change from the map goes out as a STATUS_CHANGE broadcast and then to
        // statusListener. The same listener is attached again when a loaded map replaces this one.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState status) {
                broadcastStatus(uri, status);
                if (statusListener != null)
                    statusListener.onStatusChanged(uri, status);
            }
        });
        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters them and nulls the fields, so each is registered at most once per service
        // instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app706265.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev677517.app706265.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev677517.app706265.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev677517.app706265.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app706265.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev677517.app706265.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev677517.app706265.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A new saver receiver starts with no save pending. An empty name, not null, is
                // what the receiver and saveCache compare against.
                saving = false;
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app706265.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev677517.app706265.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev677517.app706265.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Same reset for the load side, so a fresh service accepts any load request.
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED
     * stops other apps from delivering these helper broadcasts. Older versions use the
     * two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before `cache` is cleared below, so no helper result can
        // reach a receiver that reads `cache` after it is null.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing the pending save name here also means the final saveCache below cannot be
            // dropped as a duplicate of a save still running.
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }
        // Starts one last save of the current map under the name it was loaded from. Nothing is
        // saved if no cache was ever loaded, because loadedName is then empty.
        saveCache(loadedName);
        if (cache != null) {
            // Detaches this service's listener so the map no longer calls back into a destroyed
            // service.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent action. Every path returns START_NOT_STICKY, so Android does not
     * recreate the service after killing it unless a new start command arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev677517.app706265.AudioCache.action.START")) {
            // START only brings the service up. Creating it runs onCreate, which registers the
            // receivers.
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev677517.app706265.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name. The
            // same fallback applies to LOAD_CACHE.
            if (name == null || name.length() == 0)
                name = "com.mivorio.dev677517.app706265_cache.dat";
            saveCache(name);
        } else if (action.equals("com.mivorio.dev677517.app706265.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FILENAME");
            if (name == null || name.length() == 0)
                name = "com.mivorio.dev677517.app706265_cache.dat";
            loadCache(name);
        } else if (action.equals("com.mivorio.dev677517.app706265.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev677517.app706265.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FROM_URI");
            boolean overwrite = intent
                    .getBooleanExtra("com.mivorio.dev677517.app706265.extra.OVERWRITE", false);
            boolean autoplay = intent
                    .getBooleanExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", false);
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            download(fromUrl, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev677517.app706265.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FROM_URI");
            deleteItem(fromUrl);
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader for `name`, and its result comes back on AudioCacheLoaderReceiver.
     * Empty names, a destroyed cache, or the name already loading return without effect. This
     * method does not wait for a pending save; requestLoad arranges that ordering.
     */
    void loadCache(String name) {
        if (name != null && name.length() > 0) {
            if (cache == null)
                return;
            if (name.equals(pendingLoadName))
                return;
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev677517.app706265.extra.FILENAME", name);
            loading = true;
            pendingLoadName = name;
            startService(i);
            // The queued name is now in flight, so it is taken off the queue to keep the saver
            // receiver from starting it a second time.
            if (name.equals(queuedName))
                queuedName = "";
        }
    }
    void broadcastStatus(String uri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the enum constant's name, so CacheState.READY travels as "READY" and can be turned
        // back with valueOf.
        intent.putExtra("com.mivorio.dev677517.app706265.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev677517.app706265.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for failed saves and
     * loads, and for download errors that carry no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677517.app706265.extra.FILE", "");
        sendBroadcast(intent);
    }

    void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME carries the save or load name that was cancelled.
        intent.putExtra("com.mivorio.dev677517.app706265.extra.FILENAME", name);
        sendBroadcast(intent);
    }

    /**
     * This and the other setters below pass straight to the map. After onDestroy has nulled
     * `cache` they silently do nothing.
     */
    @Override
    public void setProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }
    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cache != null)
            cache.setProgressStatus(uri, progress, status);
    }
    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }
    @Override
    public void setPath(String uri, String path) {
        if (cache != null)
            cache.setPath(uri, path);
    }
    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(uri, downloaded);
    }

    @Override
    public CacheItem getItem(String fromUrl) {
        // Returns CacheItem.empty() rather than null once the cache is gone.
        return (cache != null) ? cache.getItem(fromUrl) : CacheItem.empty();
    }

    /**
     * Returns true when the item is already cached and its file exists, or when a download was
     * started. Returns false on a missing cache, an empty url or unavailable storage.
     */
    public boolean download(String fromUrl, boolean overwrite, boolean autoPlay) {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0)
            return false;

        // A cache hit is answered only if the recorded file still exists. If the record is there
        // but the file is gone, the code falls through to a fresh download. Passing overwrite
        // skips this check entirely.
        if (!overwrite && cache.isCached(fromUrl)) {
            String path = cache.getPath(fromUrl);
            if (new File(path).exists()) {
                // The status is set to READY and ALREADY_IN_CACHE carries the stored path plus
                // autoplay, so the listener can play the existing file.
                cache.setStatus(fromUrl, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", fromUrl);
                intent.putExtra("com.mivorio.dev677517.app706265.extra.TO_PATH", path);
                intent.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        // Storage is checked only on the download path, after the cache-hit branch has had its
        // chance.
        if (!CacheSettings.isStorageAvailable())
            return false;

        // The item is marked QUEUED before the downloader starts. It only becomes DOWNLOADING when
        // the downloader's DOWNLOADING broadcast arrives.
        cache.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
        // mkdirs creates the cache directory and any missing parents. Its false result when the
        // directory already exists is ignored.
        new File(cache.getCacheDirPath()).mkdirs();
        String path = cache.newPath(fromUrl);
        // The new path is stored on the item first, so the getPath call for TO_PATH below reads
        // back this same value.
        cache.setPath(fromUrl, path);

        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", fromUrl);
        i.putExtra("com.mivorio.dev677517.app706265.extra.TO_PATH", cache.getPath(fromUrl));
        i.putExtra("com.mivorio.dev677517.app706265.extra.ACCEPT_HEADER",
                "audio/*");
        i.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", autoPlay);
        // The downloader is always told not to overwrite. The overwrite argument here only decides
        // whether the cache-hit check above is skipped.
        i.putExtra("com.mivorio.dev677517.app706265.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        i.putStringArrayListExtra("com.mivorio.dev677517.app706265.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable);
        startService(i);
        return true;
    }

    /**
     * Only an item whose status is DOWNLOADING gets a CANCEL intent. For any other status nothing
     * is sent. The downloader's later CANCELLED broadcast is what sets the item to CANCELLED.
     */
    public void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0)
            return;
        CacheItem.CacheState status = cache.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED) {
        } else if (status == CacheItem.CacheState.DOWNLOADING) {
            // This constructor sets the action and, with a null data uri, targets FileDownloader
            // explicitly by class.
            Intent intent = new Intent("com.mivorio.dev677517.app706265.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Returns false when preconditions fail or the uri is not cached. Otherwise it returns true,
     * even while the file deletion is still running. The outcome of that deletion is reported
     * later by a DELETED or ERROR broadcast.
     */
    public boolean deleteItem(String uri) {
        if (cache != null && uri !=null && uri.length() > 0 && CacheSettings.isStorageAvailable()) {
            if (!cache.isCached(uri))
                return false;
            final String path = cache.getPath(uri);
            // With no recorded path there is nothing to delete. The item is left unchanged and the
            // call still counts as success.
            if (path == null || path.length() <= 0)
                return true;
            if (new File(path).exists()) {
                // DeleteTask removes the file at `path` and reports through onResult. The uri and
                // path captured here identify the item in the broadcasts.
                DeleteTask deleteTask = new DeleteTask(new DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // After deletion the item stays in the cache but is marked not
                            // downloaded with status READY. This is the same state set below when
                            // the file was already missing.
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", uri);
                            intent.putExtra("com.mivorio.dev677517.app706265.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        } else {
                            // The error message is built from a string resource with the failed
                            // path formatted into it.
                            String msg = getString(R.string.unable_to_delete_file, path);
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.dev677517.app706265.extra.ERROR_MESSAGE", msg);
                            intent.putExtra("com.mivorio.dev677517.app706265.extra.FILE", uri);
                            sendBroadcast(intent);
                        }
                    }
                });
                deleteTask.execute(path);
            } else {
                // The file is already gone, so the record is updated at once and no DELETED
                // broadcast is sent.
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheItem.CacheState.READY);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String getCacheDirPath() {
        // The read methods below return "", false or NONE once `cache` is null, rather than
        // throwing.
        return (cache != null) ? cache.getCacheDirPath() : "";
    }
    @Override
    public boolean hasItem(String uri) {
        return (cache != null) ? cache.hasItem(uri) : false;
    }
    @Override
    public boolean isCached(String uri) {
        return (cache != null) ? cache.isCached(uri) : false;
    }
    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return (cache != null) ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }
    @Override
    public String getPath(String uri) {
        return (cache != null) ? cache.getPath(uri) : "";
    }
    @Override
    public String getFileKey(String uri) {
        return (cache != null) ? cache.getFileKey(uri) : "";
    }
    @Override
    public String newPath(String uri) {
        return (cache != null) ? cache.newPath(uri) : "";
    }
    @Override
    public void setListener(StatusListener l) {
        // Only stores the outside listener. The map keeps the forwarding listener from onCreate or
        // LOADED, and that listener calls this one.
        statusListener = l;
    }

    /**
     * With nothing loaded yet, the name loads at once. With "a.dat" loaded and "b.dat" requested,
     * queuedName becomes "b.dat" and "a.dat" is saved; the saver receiver then loads "b.dat".
     * Asking again for "a.dat" only clears the queue and reloads nothing.
     */
    public void requestLoad(String name) {
        if (name.length() > 0) {
            if (loadedName == null || loadedName.length() == 0) {
                loadCache(name);
            } else {
                if (!name.equals(loadedName)) {
                    // Save the current cache first; the queued one is loaded once saving finishes.
                    queuedName = name;
                    // If a save of loadedName is already pending, saveCache returns early. The
                    // queued name still loads when that pending save ends.
                    saveCache(loadedName);
                } else {
                    queuedName = "";
                }
            }
        }
    }

    /**
     * Sends the whole map to AudioCacheSaver inside the intent, and the result comes back on
     * AudioCacheSaverReceiver. The cast needs `cache` to be an AudioCacheMap. A repeat of the
     * pending name is dropped.
     */
    private void saveCache(String name) {
        if (name != null && name.length() > 0) {
            if (cache == null)
                return;
            if (name.equals(pendingSaveName))
                return;
            Intent i = new Intent(this, AudioCacheSaver.class);
            i.putExtra("com.mivorio.dev677517.app706265.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            i.putExtra("com.mivorio.dev677517.app706265.extra.FILENAME", name);
            saving = true;
            pendingSaveName = name;
            startService(i);
        }
    }

    /**
     * Handles SAVED, CANCELLED and ERROR the same way apart from the broadcast each sends. Each
     * clears the pending save and then starts any queued load, so a failed save does not block the
     * switch to another cache.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app706265.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FILENAME");
                // Broadcasts for any name other than the pending save are ignored, such as one
                // left over from an earlier save.
                if (name != null && name.equals(pendingSaveName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev677517.app706265.extra.FILENAME", name);
                    sendBroadcast(broadcast);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.mivorio.dev677517.app706265.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FILENAME");
                if (name != null && name.equals(pendingSaveName)) {
                    broadcastCancelled(name);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.mivorio.dev677517.app706265.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FILENAME");
                if (name != null && name.equals(pendingSaveName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            }
        }

    }

    /**
     * On LOADED, replaces `cache` with the map sent back in the broadcast. On CANCELLED or ERROR
     * it only clears the pending load, leaving loadedName and the current map unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app706265.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FILENAME");
                if (name != null && name.equals(pendingLoadName)) {
                    // The loaded name is recorded so that later requestLoad calls and onDestroy
                    // save back to this same file.
                    loadedName = name;
                    cache = (AudioCacheMap) intent
                            .getParcelableExtra("com.mivorio.dev677517.app706265.extra.AUDIO_CACHE");
                    // If this cache was also queued, it is dequeued so a later save does not load
                    // it again.
                    if (name.equals(queuedName))
                        queuedName = "";
                    // The loaded map gets the same forwarding listener onCreate installs. Without
                    // it, status changes on loaded items would reach neither the broadcasts nor
                    // statusListener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheState status) {
                            broadcastStatus(uri, status);
                            if (statusListener != null)
                                statusListener.onStatusChanged(uri, status);
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev677517.app706265.extra.FILENAME", name);
                    sendBroadcast(broadcast);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.mivorio.dev677517.app706265.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FILENAME");
                if (name != null && name.equals(pendingLoadName)) {
                    broadcastCancelled(name);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.mivorio.dev677517.app706265.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FILENAME");
                if (name != null && name.equals(pendingLoadName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into item state and AudioCache broadcasts. It acts only for uris
     * the cache has an item for, and ignores all others.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app706265.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String path = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.TO_PATH");
                    // The item moves from QUEUED to DOWNLOADING, and TO_PATH is passed on
                    // unchanged from the downloader.
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", uri);
                    broadcast.putExtra("com.mivorio.dev677517.app706265.extra.TO_PATH", path);
                    sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev677517.app706265.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String path = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.TO_PATH");

                    // The item is flagged downloaded before its status changes to DOWNLOADED.
                    cache.setDownloaded(uri, true);

                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                    // Autoplay travels from the download request through the downloader's
                    // broadcast to this DOWNLOADED broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", false);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", uri);
                    broadcast.putExtra("com.mivorio.dev677517.app706265.extra.TO_PATH", path);
                    broadcast.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);

                }
            } else if ("com.mivorio.dev677517.app706265.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    // Only the item status changes here. No separate AudioCache broadcast is sent
                    // for a cancelled download.
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev677517.app706265.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    // The item is marked ERROR before any error broadcast goes out.
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    final String msg = intent
                            .getStringExtra("com.mivorio.dev677517.app706265.extra.ERROR_MESSAGE");
                    // The downloader's message is sent with the uri in the FILE extra, as a failed
                    // delete does. Without one, the generic error with an empty FILE is sent.
                    if (msg != null && msg.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev677517.app706265.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev677517.app706265.extra.ERROR_MESSAGE", msg);
                        broadcast.putExtra("com.mivorio.dev677517.app706265.extra.FILE", uri);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

}
