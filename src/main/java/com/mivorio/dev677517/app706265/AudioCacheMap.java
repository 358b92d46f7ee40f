/*
 * Keeps per-uri download state (status, progress, file path, downloaded flag) for the audio cache,
 * along with the folder that files go to. Setters create a missing entry through obtain, while
 * getters never add one and fall back to CacheItem.empty(). The listener hears of a status change
 * only when the state actually differs. The map is parcelled as folder path, entry count, then
 * uri/item pairs, which is how AudioCacheSaver receives it and AudioCacheLoader returns it.
 */
package com.mivorio.dev677517.app706265;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache as a map from track uri to CacheItem, with the folder that holds the downloaded
 * files. Setters create the entry of a uri that has none. The listener is told of every status
 * change and is not parcelled.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    /** Shared instance that stands for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Pages update entries from background threads while receivers update them on the main one.
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    String cacheDirPath;
    private StatusListener listener;

    public AudioCacheMap() {
        // Default folder; the loader and createFromParcel overwrite it with the stored value.
        cacheDirPath = CacheSettings.cacheDirPath;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = obtain(uri);
        if (item.state != status) {
            item.state = status;
            // Copied to a local so a setListener(null) between the null check and the call cannot
            // cause a null dereference.
            StatusListener l = listener;
            if (l != null)
                l.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        // Kept non-null because AudioCacheSaver writes the path with writeUTF.
        obtain(uri).path = (path != null) ? path : "";
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris read as an empty item instead of null, so isCached, getStatus and getPath
        // need no null checks.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDirPath;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileKey(String uri) {
        // Hex of the uri's hash code, e.g. a hash of 255 gives "ff"; distinct uris can share a
        // key.
        return Integer.toHexString(uri.hashCode());
    }

    @Override
    public String newPath(String uri) {
        String key = getFileKey(uri);
        File file = new File(cacheDirPath, key);
        // If the key's file exists, tries key_1, key_2 and so on, returning the first name not
        // present on disk.
        for (int n = 1; file.exists(); n++)
            file = new File(cacheDirPath, key + "_" + n);
        return file.getPath();
    }

    @Override
    public void setListener(StatusListener l) {
        listener = l;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cacheDirPath);
        // Count comes before the pairs so createFromParcel knows how many to read; the order here
        // must match it field for field.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            entry.getValue().writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // The listener is not restored, so a map from a parcel notifies nobody until
            // setListener is called.
            AudioCacheMap map = new AudioCacheMap();
            map.cacheDirPath = in.readString();
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readString();
                map.items.put(uri, CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
