/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a broadcast. Every status change is also written to SharedPreferences, so the static
 * helpers can read progress without binding to the service. Load reads a file through PlaylistFile
 * and rejects it when it is too old. Expand builds a new playlist from the metadata of the current
 * playlist plus four string-array resources, and can then save it. The static currentPlaylist is
 * shared state: load and expand replace it, and expand and save read it. Cancel requests arrive on
 * the main thread and set flags that the worker thread checks.
 */
package com.mivorio.dev677517.app706265;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev677517.app706265.Playlist.PlaylistBuilder;
import com.mivorio.dev677517.app706265.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio226029_PlaylistManager extends IntentService {

	/**
	 * Preferences file with the single key "STATUS", written by setStatus and read by loadStatus.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager"; 
	public static final int PREFS_MODE = Context.MODE_PRIVATE;
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD = "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev677517.app706265.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev677517.app706265.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Used when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24 * 3600 * 1000 = 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L; // 24 hours
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in memory for broadcast extras and mirrored to preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields, not locals, so onStartCommand and onDestroy can cancel the work in progress
	 * from the main thread.
	 */
	private volatile PlaylistBuilder expander;
	private volatile PlaylistFile loader;
	
	/**
	 * Static, so it outlives a single service instance and is shared between successive intents
	 * and the package-level getters.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio226029_PlaylistManager() {
		super("Audio226029_PlaylistManager");
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Cancel is handled here because onStartCommand runs before queuing, while onHandleIntent
		// would only see CANCEL after the current job finished.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The intent, CANCEL included, is still queued; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not abandoned when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = PlaylistFile.FileState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, before any file
				// access.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation can come from the flag, the file loader or the builder, and any one
				// of them wins over the result.
				if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
						// loadPlaylist; receivers tell them apart through EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Overrides whatever status loadPlaylist left, which is still LOADING for a
					// cancelled file load.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The template is the last loaded or expanded playlist, read once into a local.
				final Playlist template = currentPlaylist;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Absent ids default to 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so save can be true; savePlaylist then
				// reports ERROR_SAVING.
				final boolean save = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before building so a cancel can reach it during
						// addTracks.
						expander = new PlaylistBuilder(template.id, template.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = template.author;
							expander.imageUrl = template.imageUrl;
							expander.description = template.description;
							expander.link = template.link;
							// Title, id, author, image, description and link come from the
							// template; the tracks come from the four parallel arrays.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result, so a build cancelled midway reports
				// CANCELLED_EXPANDING even if a playlist came back.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast; savePlaylist then moves the status on and
					// sends its own SAVED or ERROR broadcast.
					if (save)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, template.id);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded or expanded; if there is none, the
				// result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled or fails (status ERROR_LOADING), or when the file is
	 * too old (status STALE). Otherwise sets FRESH and returns the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load, so age is measured from the start of the read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING for onHandleIntent to replace.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long fileAge = now - loader.timestamp;
				// A maximum of 0 or less turns the check off. Example: with a maximum of
				// 86,400,000 and a file stamped 90,000,000 ms ago, the file is STALE. A negative
				// age, meaning a future timestamp, is also STALE.
				if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the load-time loader; onDestroy leaves it running because the status is SAVING.
		loader = new PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when save threw or the loader was null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, PREFS_MODE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so loadStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is always sent; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
		
	}
	
	/**
	 * Reads the persisted value, so it reflects the last recorded status even when no service
	 * instance exists; it returns UNKNOWN when nothing was recorded.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Used to tell whether the current playlist may still change or be written.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
}
