/*
 * Loads, expands and saves a Playlist in response to LOAD, EXPAND and SAVE intents, which
 * IntentService handles one at a time on its worker thread, and reports each outcome by broadcast.
 * The loaded or expanded playlist is kept in a static field that other code reads through
 * getPlaylist or replaces through setPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD
 * or setPlaylist left there. Each status change is stored both in a volatile field and in private
 * SharedPreferences under "STATUS", which lets the static readStatus helpers report progress from
 * any ContextWrapper. CANCEL is acted on in onStartCommand on the main thread, and onHandleIntent
 * checks the resulting flags once its work returns.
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

public class Audio226024_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of getPlaylist
	 * and setPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus 				status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file object of the latest load or save, so that a cancel or onDestroy can mark it
	 * CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistFile 		loader;
	private volatile Playlist.PlaylistBuilder 		expander;
	/**
	 * Set to true only by a CANCEL in onStartCommand; a new service instance starts with false.
	 */
	private volatile boolean 						cancelRequested;
	
	public Audio226024_PlaylistManager() {
		super("Audio226024_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh enough; otherwise returns null
	 * with the reason left in status.
	 */
	private Playlist loadPlaylist( String location, long maxAgeMillis ) {
		Playlist pl = null;
		if ( (loader = new Playlist.PlaylistFile()) != null ) {
			try {
				// Taken before load so that the time the load itself takes does not count toward
				// the file's age.
				long currentTime = System.currentTimeMillis();
				loader.load( this, location );
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					long fileAge = currentTime - loader.timestamp;
					// A maxAgeMillis of 0 or less turns off the age check. With the default of
					// 86400000 ms, a file saved 2 hours ago gives fileAge 7200000 and is FRESH; a
					// timestamp in the future gives a negative age and is STALE.
					if ( maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis) ) {
						pl = loader.toPlaylist( this );
						updateStatus( PlaylistStatus.FRESH );
					} else {
						updateStatus( PlaylistStatus.STALE );
					}
				} else if ( loader.isFailed() ) {
					updateStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch (FileNotFoundException ex) {
				updateStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return pl;
	}

	/**
	 * A missing key gives UNKNOWN; stored values come from updateStatus as enum names, which
	 * valueOf turns back into constants.
	 */
	static PlaylistStatus readStatus( ContextWrapper ctx ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null && preferences.contains("STATUS" ) ) {
			status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static void setPlaylist( Playlist pl ) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist, null filename or empty filename ends in ERROR_SAVING and an ERROR broadcast
	 * without any write being attempted.
	 */
	private void savePlaylist( Playlist pl, String filename ) {
		PlaylistStatus error = PlaylistStatus.ERROR_SAVING;
		if ( pl != null && filename != null && !"".equals(filename) ) {
			updateStatus( PlaylistStatus.SAVING );
			error = null;
			if ( (loader = new Playlist.PlaylistFile( pl )) != null ) {
				try {
					loader.save( this, filename );
					updateStatus( PlaylistStatus.SAVED );
					Intent broadcast = new Intent();
					broadcast.setAction( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( broadcast );
				} catch (IOException ex) {
					ex.printStackTrace();
					error = PlaylistStatus.ERROR_SAVING;
				}
			}
		}
		// Set here only for invalid arguments or an IOException during the save.
		if ( error != null ) {
			updateStatus( error );
			broadcastError( filename, null );
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void updateStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", newStatus.name() );
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The STATUS extra is read from the status field, so callers set the status with updateStatus
	 * first.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcast = new Intent();
		broadcast.setAction( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.ERROR" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) {
			broadcast.putExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null ) {
			broadcast.putExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( broadcast );
	}

	static boolean isExpanding( ContextWrapper ctx ) {
		return readStatus( ctx ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading( ContextWrapper ctx ) {
		PlaylistStatus status = readStatus( ctx );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving( ContextWrapper ctx ) {
		PlaylistStatus status = readStatus( ctx );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a running or pending load is marked cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && (loader.isRunning() || loader.isPending()) ) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the current status.
		if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.action.LOAD".equals( action ) ) {
				updateStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME" );
				// The default age limit is 24 hours, 86400000 ms.
				long maxAgeMillis = intent.getLongExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 );
				if ( filename != null && !"".equals(filename) ) {
					Playlist pl = loadPlaylist( filename, maxAgeMillis );
					// A cancel that arrived while loading discards the result, even a loaded
					// playlist.
					if ( !cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
						if ( pl != null ) {
							if ( pl != null ) {
								Intent broadcast = new Intent();
								broadcast.setAction( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								broadcast.addCategory( Intent.CATEGORY_DEFAULT );
								// Stored before the broadcast, so receivers calling getPlaylist
								// already get the new playlist.
								currentPlaylist = pl;
								broadcast.putExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", filename );
								sendBroadcast( broadcast );
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS", status.name() );
							broadcast.putExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( broadcast );
						}
					} else {
						updateStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				} else {
					// A missing or empty filename is reported as a load error.
					updateStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if ( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.action.EXPAND".equals( action ) ) {
				updateStatus( PlaylistStatus.EXPANDING );
				String filename = "";
				if ( currentPlaylist != null ) {
					String playlistId = currentPlaylist.id; 
					// All four array IDs must be supplied, because the default 0 is not a valid
					// resource ID.
					int filesArrayId = intent.getIntExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesArrayId = intent.getIntExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsArrayId = intent.getIntExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesArrayId = intent.getIntExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					filename = intent.getStringExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME" );
					// An empty filename turns off the save; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist pl = null;
					// A cancel already requested skips building altogether.
					if ( cancelRequested ) {
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
						return;
					} else if ( currentPlaylist != null ) {
						Resources res = getResources();
						if ( res != null ) {
							// The new playlist keeps the current id, title and metadata, and takes
							// its tracks from the four resource arrays read in parallel.
							expander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );
							if ( expander != null ) {
								String [] files = res.getStringArray( filesArrayId );
								String [] titles = res.getStringArray( titlesArrayId );
								String [] descriptions = res.getStringArray( descriptionsArrayId );
								String [] trackTypes = res.getStringArray( trackTypesArrayId );
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								pl = expander.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// Checked after build, so a cancel during the build discards even a finished
					// playlist.
					if ( expander != null && expander.isCancelled() ) {
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if ( pl != null ) {
						updateStatus( PlaylistStatus.EXPANDED );
						if ( pl != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = pl;
							broadcast.putExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.PLAYLIST_ID", pl.id );
							sendBroadcast( broadcast );
						}
						// The save follows the EXPANDED broadcast, so the status goes on to SAVING
						// and then SAVED or ERROR_SAVING.
						if ( savePlaylistAfterExpanding ) {
							savePlaylist( pl, filename );
						}
					} else {
						updateStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					// EXPAND without a current playlist fails at once.
					updateStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.action.SAVE".equals( action ) ) {
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				updateStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra( "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME" );
				savePlaylist( currentPlaylist, filename );
			} else if ( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.action.CANCEL".equals( action ) ) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
	 * during a running load or expand. The intent is still passed to super and reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.action.CANCEL".equals( action ) ) {
				cancelRequested = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
			
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
