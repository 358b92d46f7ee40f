/*
 * Runs playlist load, expand and save jobs one at a time on a worker thread and reports each
 * outcome by broadcast. LOAD reads a file through Playlist.PlaylistFile, checks its age and puts
 * the result in the static currentPlaylist. EXPAND builds a fuller playlist from that current one
 * plus four string-array resources, and can save it afterwards. SAVE writes currentPlaylist to a
 * file. Every step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can query it through the static helpers. CANCEL is acted on in onStartCommand, which
 * sets flags that the worker path checks.
 */
package com.mivorio.dev677517.app706265;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and handles them one by one on a single worker thread.
 * onStartCommand and onDestroy run on the main thread and touch playlistFile, expander, cancelled
 * and status while a job runs, which is why those fields are volatile.
 */
public class Audio226035_PlaylistManager extends IntentService {
	protected static final String EXTRA_FILENAME = "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev677517.app706265.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev677517.app706265.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	protected static final String ACTION_LOAD = "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR = "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_SAVED";

	protected static final String EXTRA_STATUS = "com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The product is 86,400,000 ms, one day, and it fits in int arithmetic before being widened to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
	/**
	 * This is static, so the playlist outlives any one service instance. LOAD and EXPAND replace
	 * it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent, and never cleared within this instance.
	 */
	private volatile boolean cancelled;

	private static final String SHARED_PREFS_KEY = "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * In-memory copy of the persisted status, read by broadcastError, by the not-loaded broadcast
	 * and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio226035_PlaylistManager() {
		super("Audio226035_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads and is fresh. A cancelled load sets no status, so the
	 * caller's LOADING stays in place; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// added to its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load matches neither branch and leaves the status unchanged.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// For example, with the default one-day limit and a timestamp 30 hours old,
					// fileAge is 108,000,000 > 86,400,000, so the status becomes STALE and null is
					// returned.
					long fileAge = now - playlistFile.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. A negative age means
					// the file's timestamp is later than now, and it is also treated as stale.
					if (maxAgeMillis > 0
							&& (fileAge < 0 || fileAge > maxAgeMillis)) {
						// playlist too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. The early return is what keeps a successful save off
	 * that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is whatever the field holds, so every caller sets the status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * These helpers read the persisted status rather than the field, so code outside the service
	 * can check progress without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * A file task is left alone during SAVING, so a save already under way is not cut short.
	 */
	@Override
	public void onDestroy() {
		// cancel a pending or running file task unless a save is in progress
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS,
						DEFAULT_MAX_AGE);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and wins even if a playlist
					// was read. An expander left from an earlier cancelled EXPAND in this same
					// instance also counts.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is assigned before the broadcast, so receivers
								// can fetch it through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND builds only on a playlist already loaded; without one it ends with
				// ERROR_EXPANDING and no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist shallowPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				if (shallowPlaylist != null) {
					playlistId = shallowPlaylist.id;
					// A missing extra yields 0, which is passed unchanged to getStringArray.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving then depends only on
					// the extra. savePlaylist then rejects the null filename with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND,
									false);
					// This exits early when a CANCEL came in before the build began.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shallowPlaylist.id);
						return;
					} else {
						if (shallowPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								// The builder is kept in a field so onStartCommand or onDestroy
								// can cancel it while addTracks runs.
								expander = new Playlist.PlaylistBuilder(shallowPlaylist.id, shallowPlaylist.title);
								if (expander != null) {
									files = resources.getStringArray(filesResId);
									titles = resources
											.getStringArray(titlesResId);
									descriptions = resources
											.getStringArray(descriptionsResId);
									trackTypes = resources
											.getStringArray(trackTypesResId);
									// Metadata is copied from the shallow playlist. Only the
									// tracks come from the resources.
									expander.description = shallowPlaylist.description;
									expander.author = shallowPlaylist.author;
									expander.imageUrl = shallowPlaylist.imageUrl;
									expander.link = shallowPlaylist.link;
									playlist = expander
											.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled build is reported as cancelled whatever build() returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// playlistId keeps the shallow playlist's id for error broadcasts, since
						// no expanded playlist exists here.
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shallow one before receivers are
							// told.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, moving the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored here even when savePlaylist will reject its arguments and
				// switch straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as soon as an intent arrives, before it waits behind a running
	 * job, which lets CANCEL reach a load or build in progress. The CANCEL intent is still passed
	 * to super, which queues it, but onHandleIntent ignores it. stopSelf ends the service, and
	 * onDestroy then also cancels any pending or running tasks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
