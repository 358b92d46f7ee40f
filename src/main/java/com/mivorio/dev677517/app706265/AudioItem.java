package com.mivorio.dev677517.app706265;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The url is a stream URL, an asset name (relative to the playlist's
 * folder) or a file path or URL, as its source says.
 */
public class AudioItem implements Parcelable {

	/** Where a track is played from. */
	enum Source {
		STREAM,		// live stream: no seek, download or ringtone
		ASSET,		// packaged in the app's assets
		FILE;		// a whole file, local or on a server

		boolean isLive() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

	String title;
	String description;
	String url;
	String artist;
	String album;
	String year;
	Source source;

	AudioItem(String title, String description, String url, Source source) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.source = source;
	}

	/** Shared placeholder for "no track": the same track as no real one. */
	static AudioItem empty() {
		return EMPTY;
	}

	/** Played over the network (a stream or a file on a server), so its URL can be shared. */
	boolean isStream() {
		return !isAsset() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A whole file on a server, which can be kept for offline use. */
	boolean isDownloadable() {
		return source == Source.FILE && isStream();
	}

	/** Same track: same url. */
	boolean isSameTrack(AudioItem other) {
		return other != null && url != null && url.equals(other.url);
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String description = in.readString();
			String url = in.readString();
			AudioItem item = new AudioItem(title, description, url, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
