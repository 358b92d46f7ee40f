package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a page, with a cursor (the current index, -1 for none) and the repeat and shuffle
 * modes that move it.
 *
 * A page lists its entries in four parallel string arrays: files, titles, descriptions and track
 * types. The track type of an entry is one of:
 * <ul>
 * <li>"stream": the file is the URL of a live stream;</li>
 * <li>"asset": the file is an asset name, under the playlist's folder;</li>
 * <li>"file": the file is a whole audio file, a path or a URL on a server;</li>
 * <li>"playlist": the file is the URL of a .m3u or .pls playlist on a server, expanded over HTTP
 * into its tracks. An expanded track with a length of 0 or more is a file, one with a length of -1
 * or none a stream.</li>
 * </ul>
 */
public class Playlist {

	static final String TYPE_STREAM = "stream";
	static final String TYPE_ASSET = "asset";
	static final String TYPE_PLAYLIST = "playlist";

	enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	enum PlaylistCreateMode {AUTOMATIC}

	enum AddReason {MANUAL}

	final String id;												//!< The builder's storageKey
	final String title;
	String description;
	String imageUrl;
	String author;
	String link;
	/** Asset folder of the asset tracks: the part of the id before '/', "" for the asset root. */
	final String folder;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> tracks;
	private int currentIndex;

	private Playlist(String id, String title, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.tracks = tracks;
		this.folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
		this.currentIndex = tracks.isEmpty() ? -1 : 0;
	}

	/**
	 * True when an entry of the page's arrays is a remote playlist, which needs the network to be
	 * expanded into tracks.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesRes);
		final String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	/** Called before lists are compared; lists need no preparing. */
	static void prepareCompare() {
	}

	int size() {
		return tracks.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	/** @return the track at index, null for an index out of range */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	String urlAt(int index) {
		return isValidIndex(index) ? tracks.get(index).url : null;
	}

	/** @return the index of this very item, -1 when absent */
	int indexOf(AudioItem item) {
		return tracks.indexOf(item);
	}

	/** @return the index of the first track with this url, -1 when absent */
	int indexOfUrl(String url) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).url != null && tracks.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** An index out of range leaves no current track (-1). */
	void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/**
	 * Moves the cursor to the next track. After the last one it wraps to the first under
	 * ALL_TRACKS and ONE_TRACK (the player repeats the one track itself; a move asked for goes on),
	 * and leaves no current track under OFF. From no current track it moves to the first.
	 */
	void advance(AddReason reason) {
		if (currentIndex + 1 < tracks.size()) {
			currentIndex++;
		} else {
			currentIndex = (repeatMode == RepeatMode.OFF || tracks.isEmpty()) ? -1 : 0;
		}
	}

	/**
	 * Moves the cursor to the previous track. Before the first one (or from no current track) it
	 * wraps to the last unless the repeat mode is OFF, which stays on the first.
	 */
	void previous() {
		if (currentIndex > 0) {
			currentIndex--;
		} else if (!tracks.isEmpty()) {
			currentIndex = (repeatMode == RepeatMode.OFF) ? 0 : tracks.size() - 1;
		}
	}

	/**
	 * Under ShuffleMode.SHUFFLE puts the tracks in a new random order with the current track first,
	 * so playing on goes through all the others. Under SEQUENTIAL the order is left as it is.
	 */
	void shuffle() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			final AudioItem current = getCurrentItem();
			Collections.shuffle(tracks);
			if (current != null) {
				tracks.remove(current);
				tracks.add(0, current);
				currentIndex = 0;
			}
		}
	}

	/** Same tracks (urls) in the same order. */
	boolean hasSameTracks(Playlist other) {
		if (other == null || other.tracks.size() != tracks.size()) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!tracks.get(i).isSameTrack(other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same list of a page (same id), whatever its tracks and cursor. */
	boolean isSameList(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	boolean isSameObject(Object other) {
		return this == other;
	}

	private static AudioItem.Source sourceOf(String type) {
		if (TYPE_STREAM.equals(type)) {
			return AudioItem.Source.STREAM;
		}
		return TYPE_ASSET.equals(type) ? AudioItem.Source.ASSET : AudioItem.Source.FILE;
	}

	/**
	 * Builds a Playlist from a page's entries, expanding remote playlists into their tracks. A
	 * builder without tracks builds an empty list that carries the key and modes. Expanding may be
	 * cancelled from another thread.
	 */
	static class PlaylistBuilder {

		private enum State {PENDING, RUNNING, DONE, CANCELLED}

		/** "FileN=", "TitleN=" and "LengthN=" lines of a .pls playlist. */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

		String storageKey;
		String className;
		PlaylistCreateMode createMode = PlaylistCreateMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String description;
		String imageUrl;
		String author;
		String link;

		private String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private final AtomicReference<State> state = new AtomicReference<State>(State.PENDING);
		private volatile boolean failed;

		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder(String id, String title) {
			this.storageKey = id;
			this.title = title;
		}

		PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descriptions), res.getStringArray(types));
		}

		/**
		 * Adds one track per entry, and the tracks of each remote playlist entry, which is read
		 * over HTTP. A remote playlist that cannot be read fails the build (build returns null).
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state.compareAndSet(State.PENDING, State.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				if (TYPE_PLAYLIST.equals(types[i])) {
					try {
						addRemoteTracks(files[i], titles[i], descriptions[i]);
					} catch (IOException e) {
						e.printStackTrace();
						failed = true;
						break;
					}
				} else {
					tracks.add(new AudioItem(titles[i], descriptions[i], files[i], sourceOf(types[i])));
				}
			}
			state.compareAndSet(State.RUNNING, State.DONE);
			return this;
		}

		/**
		 * Reads a .pls playlist (it starts with "[playlist]") or a .m3u one ("#EXTINF:length,title"
		 * before a track's URL). URLs are relative to the playlist's; a track without a title takes
		 * the entry's.
		 */
		private void addRemoteTracks(String address, String entryTitle, String entryDescription) throws IOException {
			final URL base = new URL(address);
			final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			final Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();	// url, title, length
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				boolean pls = false;
				String[] next = new String[3];
				String line;
				while (!isCancelled() && (line = reader.readLine()) != null) {
					line = line.trim();
					final Matcher field = PLS_LINE.matcher(line);
					if (line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					} else if (pls && field.matches()) {
						final Integer number = Integer.valueOf(field.group(2));
						if (!entries.containsKey(number)) {
							entries.put(number, new String[3]);
						}
						entries.get(number)["FTL".indexOf(Character.toUpperCase(field.group(1).charAt(0)))] = field.group(3).trim();
					} else if (!pls && line.startsWith("#EXTINF:")) {
						final int comma = line.indexOf(',');
						next[2] = line.substring(8, comma < 0 ? line.length() : comma).trim();
						next[1] = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						next[0] = line;
						entries.put(entries.size(), next);
						next = new String[3];
					}
				}
			} finally {
				connection.disconnect();
			}
			for (String[] entry : entries.values()) {
				if (entry[0] != null) {
					final boolean live = entry[2] == null || entry[2].startsWith("-");
					tracks.add(new AudioItem(entry[1] != null && entry[1].length() > 0 ? entry[1] : entryTitle,
							entryDescription, new URL(base, entry[0]).toString(),
							live ? AudioItem.Source.STREAM : AudioItem.Source.FILE));
				}
			}
		}

		/** @return the list, or null when a remote playlist could not be read */
		Playlist build() {
			if (failed) {
				return null;
			}
			final Playlist playlist = new Playlist(storageKey, title, new ArrayList<AudioItem>(tracks));
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		boolean isPending() {
			return state.get() == State.PENDING;
		}

		boolean isRunning() {
			return state.get() == State.RUNNING;
		}

		boolean isCancelled() {
			return state.get() == State.CANCELLED;
		}

		/** Stops a pending or running expansion; a finished one stays finished. */
		void cancel() {
			state.compareAndSet(State.PENDING, State.CANCELLED);
			state.compareAndSet(State.RUNNING, State.CANCELLED);
		}
	}

	/**
	 * A playlist file, JSON in the app's private files. Loading may be cancelled from another
	 * thread by setting the state to CANCELLED.
	 */
	static class PlaylistFile {

		enum FileState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		volatile FileState state = FileState.PENDING;
		/** Time the file was written (ms), set by load. */
		long timestamp;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		void load(Context context, String name) throws IOException {
			state = FileState.RUNNING;
			try {
				final StringBuilder text = new StringBuilder();
				final Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8");
				try {
					timestamp = context.getFileStreamPath(name).lastModified();
					final char[] buffer = new char[4096];
					int count;
					while (!isCancelled() && (count = reader.read(buffer)) > 0) {
						text.append(buffer, 0, count);
					}
				} finally {
					reader.close();
				}
				if (isCancelled()) {
					return;
				}
				playlist = fromJson(new JSONObject(text.toString()));
				state = FileState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = FileState.FAILED;
				throw new IOException("Bad playlist file " + name, e);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
		}

		void save(Context context, String name) throws IOException {
			state = FileState.RUNNING;
			try {
				final byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
				final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				state = FileState.DONE;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Cannot write playlist " + name, e);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
		}

		Playlist toPlaylist(Context context) {
			return playlist;
		}

		boolean isPending() {
			return state == FileState.PENDING;
		}

		boolean isRunning() {
			return state == FileState.RUNNING;
		}

		boolean isFailed() {
			return state == FileState.FAILED;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			final JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.tracks) {
				tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
						.put("url", item.url).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("source", item.source.name()));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("description", playlist.description).put("imageUrl", playlist.imageUrl)
					.put("author", playlist.author).put("link", playlist.link)
					.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
					.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			final JSONArray array = json.getJSONArray("tracks");
			final List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				final JSONObject track = array.getJSONObject(i);
				final AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
						track.getString("url"), AudioItem.Source.valueOf(track.getString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				tracks.add(item);
			}
			final Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), tracks);
			playlist.description = json.optString("description", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.author = json.optString("author", null);
			playlist.link = json.optString("link", null);
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}
	}
}
