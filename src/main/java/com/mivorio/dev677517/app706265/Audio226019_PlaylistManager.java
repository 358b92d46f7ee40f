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

/**
 * Runs each LOAD, EXPAND or SAVE intent in turn on one worker thread. The status is also written
 * to shared preferences, so other components can query it through the static helpers. CANCEL is
 * acted on in onStartCommand, because the worker may still be busy.
 */
public class Audio226019_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Nothing here clears
	 * it, so later work queued on this instance also sees it.
	 */
	private volatile boolean cancelled;													//!< Flag to indicate that operation is cancelled by the caller
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;					//!< Latest generated PlaylistStatus
	
	private volatile Playlist.PlaylistFile playlistFile;								//!< Loader of a playlist from disk
	private volatile Playlist.PlaylistBuilder playlistExpander;						//!< Expander of an existing playlist
	/**
	 * Static, so it outlives a service instance and can be read by callers. It is replaced only
	 * after a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;											//!< Cache of the latest used Playlist

	/**
	 * Internal constructor that only calls the super constructor
	 */
	public Audio226019_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio226019_PlaylistManager");
	}
	
	/**
	 * Get method to retreive the current cached Playlist object
	 * @return	A reference to the cached object, may be null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set method to store the current cached Playlist object
	 * @param playlist	A reference to a previously loaded or expanded Playlist object
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Internal function to resume loading a playlist file using a PlaylistFile object. It ensures that
	 * the file has loaded successfully and that it is not older than the maximum age allowed.
	 * @param playlistFileName	Name of the file to load, cannot be null or empty
	 * @param maxPlaylistAge	Maximum allowed age of the playlist file in milliseconds, 0 to disable
	 * @return					A Playlist object if functions succeeded, null on error
	 */
	private Playlist loadPlaylist(final String playlistFileName, final long maxPlaylistAge) {
		Playlist playlist = null;
			
		// Stored in the field before loading, so onStartCommand and onDestroy can mark it
		// cancelled while the load runs.
		playlistFile = new Playlist.PlaylistFile();
		if (null != playlistFile) {
			try {
				// Current time, used to compute the age of the playlist file
				long startingTime = System.currentTimeMillis();

				// Read the playlist file from disk and ensure that it was successful
				playlistFile.load(this, playlistFileName);
				// A cancelled load returns null without changing the status, which stays LOADING
				// for the caller to report. A failed one is ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Check if playlist file is older than maximum age allowed
					final long playlistAge = startingTime - playlistFile.timestamp;
					// A zero or negative maximum turns the check off. A negative age (timestamp in
					// the future) counts as stale. Example: maximum 86400000 and age 90000000
					// gives STALE and a null result, even though the file was read.
					if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
						updateStatus(PlaylistStatus.STALE);

					} else {
						playlist = playlistFile.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException noFile) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass and the later catch would not compile.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // If (playlistFile)

		return playlist;
	}

	/**
	 * Static method to retrieve the status of the playlist that is being loaded/expanded/saved last. 
	 * If the flag is not present it returns PlaylistStatus.UNKNOWN.
	 * @param context	Instance of a context (i.e. an application that needs to reference a resource)
	 * @return			The loading/expanding/saving status of the most current PlaylistStatus processed
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// The preferences name and the "STATUS" key must match those used in updateStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			// Enum.valueOf throws on an unknown name, so renaming a PlaylistStatus constant breaks
			// reading a previously stored value.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
		}
		
		return playlistStatus;
	}

	/**
	 * Internal function to perform the storage of the current playlist configuration to disk.
	 * @param playlistFileName	Name of the playlist file to write, cannot be null or empty
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		// Ensure that all data is available for saving
		if (null != playlist && null != playlistFileName && !"".equals(playlistFileName)) {
			// While SAVING, onDestroy leaves the loader alone, so the write is not marked
			// cancelled.
			updateStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null == playlistFile) {
				return;
			}
			try {
				// Write playlist file to disk
				playlistFile.save(this, playlistFileName);
				updateStatus(PlaylistStatus.SAVED);
		
				// Notifiy caller that playlist was saved to disk
				final Intent broadcastIntent = new Intent();	
				broadcastIntent.setAction("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Send parameters back to main thread
				broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", playlistFileName);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error path below. That path is reached only on missing
				// input or an IOException.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Any error did not magically write the file to disk
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Internal function to store the given status in this service and in the shared preferences.
	 * @param newStatus					Current status code. Cannot be null	
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		// The field feeds the STATUS extra of broadcastError. The stored copy is what readStatus
		// sees from other components.
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs on this worker thread.
				prefsEditor.commit();
			}
		} 
	}

	/**
	 * Internal function to broadcast an error message carrying the current status.
	 * @param filename					Name of the file being handled. May be null	
	 * @param playlistId				ID of the current playlist. May be null	
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		// Notify caller of the error
		final Intent broadcastIntent = new Intent();	
		broadcastIntent.setAction("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Send parameters back to main thread
		broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
            broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
            broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}	
	
	/* =============================================================
	 * Following are static functions that can be called from external callers to check the playlist status
	 * =============================================================
	 */

	/**
	 * For external callers to check if a playlist is being expanded in the background.
	 * @param context				Instance of the caller application
	 * @return						true if a playlist is being expanded, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			return true;

		} // If (playlistStatus == 'expanding')
		
		return false;
	}

	/**
	 * For external callers to check if a playlist 
	 * is being loaded or is being expanded in the background.
	 * @param context				Instance of the caller application
	 * @return						true if a playlist is being loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		} 
		
		return false;
	}

	/**
	 * For external callers to check if a playlist 
	 * is being saved or is being expanded in the background.
	 * @param context				Instance of the caller application
	 * @return						true if a playlist is being saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		
		return false;
	}

	/**
	 * Standard Android method called when the service is created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Standard Android method called when the service is destroyed. Cancels any loading 
	 * or expanding that is still going on.
	 */
	@Override
	public void onDestroy()
	{
	    // If the playlist has not finished loading yet
		if (status != PlaylistStatus.SAVING && null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning())) {
			// The loader is cancelled by setting its state directly.
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
	    
		// If the playlist has not finished expanding yet
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
	    super.onDestroy();
	}

	/**
	 * Worker thread that performs the playlist loading, group expansion or storage to disk 
	 * depending on the command passed as the argument
	 * @param workIntent	Intent object that specifies the operation to perform
	 */
	@Override
	protected void onHandleIntent(final Intent workIntent) {
	    // A null intent is ignored.
	    if (null != workIntent) {
	    	final String action = workIntent.getAction();

	    	/* ============== 
	    	 * Load playlist from disk
	    	 * ============== 
	    	 */
	    	if ("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager.action.LOAD".equals(action)) {
	        	// Stored first, so isLoadingOrExpanding reports true for the whole load.
	        	updateStatus(PlaylistStatus.LOADING);

	    		// Ensure that we have a target filename to process
				final String playlistFileName = workIntent.getStringExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME");
				final long maxPlaylistAge = workIntent.getLongExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		        
				if (null != playlistFileName && !"".equals(playlistFileName)) {
			        // Resume loading the playlist file
			    	Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAge);
					// Cancellation is checked after the load and wins over a loaded result, which
					// is then dropped without touching the cache.
					if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
						// Cancelled by the caller
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
						
					} else if (null != playlist) {
						// Inform main activity
						if (null != playlist) {
				    		// Send results to the UI
							final Intent broadcastIntent = new Intent();	
							broadcastIntent.setAction("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The cache changes only when a playlist actually loaded.
					        currentPlaylist = playlist;
							
							// Send parameters back to main thread
					        broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(broadcastIntent);
						} // If playlist

					} else {
						// Didn't get any results after loading this playlist, bummer
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Send parameters back to main thread
						broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS", status.name());
				        broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", playlistFileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}

			/* ============== 
			 * Expand playlist from disk
			 * ============== 
			 */
	    	} else if ("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager.action.EXPAND".equals(action)) {
	    		updateStatus(PlaylistStatus.EXPANDING);

				// Take the cached playlist
				final Playlist inputPlaylist = currentPlaylist;
				
				// Ensure that all data is available for the expansion
				if (null == inputPlaylist) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Captured before expansion because currentPlaylist is replaced on success. Used
				// in the cancel and error broadcasts.
				final String currentPlaylistId = inputPlaylist.id;
				
				// The resource IDs default to 0, which getStringArray cannot resolve, so callers
				// must pass all four.
				final int filesResId = workIntent.getIntExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = workIntent.getIntExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String outputFileName = workIntent.getStringExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME");
				// A missing filename is null, not "", so the flag alone enables saving.
				// savePlaylist then rejects null with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(outputFileName)
						&& workIntent.getBooleanExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			    Playlist outputPlaylist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				
				// Check if playlist is not null, as loading may have failed
				} else if (null != inputPlaylist) {
			        // Use current application context
			        final Resources res = getResources();
			        if (null != res) {
			        	// Kept in the field so a CANCEL arriving in onStartCommand can reach it.
			        	playlistExpander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
						if (null != playlistExpander) {
				        	// Load the track resources
				        	String[] files = res.getStringArray(filesResId);
				        	String[] titles = res.getStringArray(titlesResId);
				        	String[] descriptions = res.getStringArray(descriptionsResId);
				        	String[] trackTypes = res.getStringArray(trackTypesResId);
				        	
				        	// Expand the playlist with the track resources
				        	playlistExpander.description = inputPlaylist.description;
				        	playlistExpander.imageUrl = inputPlaylist.imageUrl;
				        	playlistExpander.author = inputPlaylist.author;
				        	playlistExpander.link = inputPlaylist.link;
				        	outputPlaylist = playlistExpander
				        					.addTracks(files, titles, descriptions, trackTypes)
				        					.build();
				        }
			        }

			    }

				// If the expander was cancelled by the caller
				if (null != playlistExpander && playlistExpander.isCancelled()) {
					// A cancelled expansion discards any output and leaves the cache unchanged.
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					
				} else if (null != outputPlaylist) {
					updateStatus(PlaylistStatus.EXPANDED);
					if (null != outputPlaylist) {
			    		// Send results to the UI
						final Intent broadcastIntent = new Intent();	
						broadcastIntent.setAction("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The expanded playlist becomes the cache, so a later SAVE writes this
				        // version.
				        currentPlaylist = outputPlaylist;

						// Send parameters back to main thread
				        broadcastIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(outputPlaylist, outputFileName);
					
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
	    		
			/* ============== 
			 * Save the current config of the playlist to disk
			 * ============== 
			 */
	    	} else if ("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager.action.SAVE".equals(action)) {
	    		// With no cached playlist or no filename, savePlaylist reports ERROR_SAVING.
	    		updateStatus(PlaylistStatus.SAVING);

				// Save the cached playlist to the target filename
				savePlaylist(currentPlaylist, workIntent.getStringExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME"));
				
	        } else if ("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Cancellation is implemented in the onStartCommand() function (already running in background)
	        }
	    	
	    } // If (null != workIntent)
	}

	/**
	 * Handles a cancel request as soon as it arrives, before it is queued for the worker thread:
	 * sets the cancelled flag, cancels any running loader or expander and stops the service.
	 * @param intent		Intent object that specifies the operation to perform
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev677517.app706265.Audio226019.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread, so this reaches work already running on
				// the worker thread.
				cancelled = true;
				if (null != playlistFile) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
}
