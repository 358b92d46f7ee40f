/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and keeps it
 * only if it is young enough, EXPAND rebuilds the kept playlist from four string-array resources,
 * and SAVE writes the kept playlist to a file. The kept playlist sits in a static field, and each
 * outcome is announced by broadcast. Each status change is also written to private shared
 * preferences so the static queries can read it from any Context. CANCEL acts at once on the main
 * thread, through volatile fields that the worker checks.
 */
package com.mivorio.dev677517.app706265;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio226033_PlaylistManager extends IntentService{

	/**
	 * Shared by every instance and by callers in the package. Here it is set only when a load or
	 * an expansion succeeds, and EXPAND and SAVE both read it.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reused for reading in LOAD and for writing in SAVE. It is volatile because onStartCommand
	 * and onDestroy read and cancel it on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set by a CANCEL intent; LOAD checks it after reading and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The field feeds broadcasts from this instance. commit writes the stored name synchronously,
	 * so a getStatus call made after a broadcast sees the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// update shared preferences
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Maps the name stored by setStatus back with valueOf, so it must match a PlaylistStatus
	 * constant; with no stored entry the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand can
		// end in savePlaylist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio226033_PlaylistManager() {
		super("Audio226033_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Skips cancelling the loader while saving, because during a save the loader is the
		// writer, not the reader.
		if(status != PlaylistStatus.SAVING) {
			// cancel streaming of playlist file
			if(loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// cancel building of expanded playlist
		if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because intents there wait in a queue
			// behind the running job, while these flags and cancel calls reach that job as it
			// runs. The intent is still passed to the queue below, where CANCEL starts no further
			// work.
			if("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME");
				// The age limit defaults to one day; zero or less accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if(fileName != null && !"".equals(fileName)) {
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// A cancel can arrive while loadPlaylist runs, so every cancel source is
					// checked after it returns, and a cancel wins over a non-null result.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if(loadedPlaylist != null) {
							Audio226033_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = Audio226033_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					
					// All four ids must name string arrays in this package's resources; the
					// default 0 names none.
					final int filesResId = intent.getIntExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String outputFileName = intent.getStringExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME");
					
					// A null file name passes this test but makes savePlaylist report
					// ERROR_SAVING.
					final boolean save = 
						!"".equals(outputFileName) && 
						intent.getBooleanExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					final Playlist expandedPlaylist;
					
					if(cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if(loadedPlaylist != null) {
						final Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if(expander != null) {
								
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descrResId);
								final String[] types = res.getStringArray(typesResId);
								
								expander.author = loadedPlaylist.author;
								expander.link = loadedPlaylist.link;
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expandedPlaylist = expander
									.addTracks(files, titles, descriptions, types)
									.build();
								
							} else {
								// fail build
								expandedPlaylist = null;
							}
						} else {
							// fail with error resources not available
							expandedPlaylist = null;
						}
					} else {
						// fail build because could not load source playlist
						expandedPlaylist = null;
					}
					// A builder cancelled from the main thread during addTracks or build is
					// reported as CANCELLED_EXPANDING, even if it returned a playlist.
					if(expander == null || !expander.isCancelled()) {
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if(expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the kept one before the broadcast
								// goes out, so receivers that call getLoadedPlaylist get the
								// expanded tracks.
								Audio226033_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
								broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// Saving follows the broadcast, so the status runs EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							if(save) savePlaylist(expandedPlaylist, outputFileName);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME");
				// A null kept playlist or an empty name ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(Audio226033_PlaylistManager.getLoadedPlaylist(), fileName);					
			} else if("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
	}

	/**
	 * Returns the playlist only when the file was read fully and is young enough; otherwise the
	 * status records why. With the one-day default, a file stamped two hours ago gives an age of
	 * 7,200,000 ms, within 86,400,000, so it is FRESH. A file stamped 30 hours ago gives
	 * 108,000,000 ms, so it is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				// The current time is taken before the read, so the time spent reading does not
				// add to the age.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled read leaves the status as it was and returns null; a failed one sets
				// ERROR_LOADING.
				if(!loader.isCancelled() && !loader.isFailed()) {
					final long playlistAgeMillisecs = currentTimeMillisecs - loader.timestamp;
					// A negative age, from a timestamp later than now, counts as stale unless the
					// limit is disabled.
					if(maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.isFailed()) {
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
	 * Replaces loader with a writer for the given playlist. On success it broadcasts
	 * PLAYLIST_SAVED with the file name. On bad input or an IOException it sets ERROR_SAVING
	 * first, so the error broadcast carries that status.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if(loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// broadcast saved
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Reads the status field, so callers must set the status first; the file name and playlist id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) errorIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId != null) errorIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}

}
