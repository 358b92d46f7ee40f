package com.mivorio.dev677517.app706265;

import android.os.Parcel;
import android.os.Parcelable;

/** The cache state of one track: its status, download progress, file path and downloaded flag. */
public class CacheItem implements Parcelable {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED,
        PAUSED
    }

    CacheState state = CacheState.NONE;
    int progress;
    String path = "";
    boolean downloaded;

    CacheItem() {
    }

    /** A new item that is in no state, has no path and is not downloaded. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(state.name());
        out.writeInt(progress);
        out.writeString(path);
        out.writeInt(downloaded ? 1 : 0);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            item.state = CacheState.valueOf(in.readString());
            item.progress = in.readInt();
            item.path = in.readString();
            item.downloaded = in.readInt() != 0;
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
