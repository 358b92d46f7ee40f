/*
 * Shows a fixed set of audio tracks, listed from resource arrays, and drives playback through a
 * bound AudioService. The service's broadcasts update the seek bar, the time labels, the title and
 * the play/pause buttons. When the track arrays are expandable, the playlist is loaded or expanded
 * by the Audio226033_PlaylistManager service, which hands the result back through its static
 * loaded-playlist slot plus a broadcast; otherwise the playlist is built directly in onCreate.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local playlist
 * and the service's playlist. A per-track context menu leads to a track-info dialog, sharing,
 * setting a ringtone behind two permission steps, and cache actions. Binding and receivers are set
 * up in onStart and torn down in onStop, in that pairing.
 */
package com.mivorio.dev677517.app706265;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev677517.app706265.AudioService.PlaybackState;
import com.mivorio.dev677517.app706265.CacheItem.CacheState;
import com.mivorio.dev677517.app706265.Playlist.AddReason;
import com.mivorio.dev677517.app706265.Playlist.PlaylistBuilder;
import com.mivorio.dev677517.app706265.Playlist.PlaylistCreateMode;
import com.mivorio.dev677517.app706265.Playlist.RepeatMode;
import com.mivorio.dev677517.app706265.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The playlist adapter calls back into onTrackClick and onTrackContextMenu. The transport buttons
 * and the shuffle and repeat indicators all share onClick, which tells them apart by view id.
 */
public class Audio226033 extends MivorioActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener, View.OnClickListener {
	/**
	 * Static, so it is shared by every instance; isParentReachable is its only user here.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists. It is saved in
	 * instance state. The Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Computed in onCreate from the track type and file arrays. When true, the list arrives
	 * through the playlist manager, onRestart re-expands or reloads it, and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList and onServiceConnected each start track 0 once and then clear the
	 * flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is kept across
	 * recreation through instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner that came before the menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressWhenReady;
	
	/**
	 * This may be swapped for the service's own Playlist object in onServiceConnected when both
	 * hold the same list, so the two then share the current index and playback state.
	 */
	private Playlist playlist;
	private CacheLoader cacheLoadTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	/**
	 * True from the moment showTrackInfo posts the dialog until OK or cancel; onPrepareDialog
	 * fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Holds the item whose info is being fetched. It is saved as a Parcelable so that a recreated
	 * activity can restart the fetch when the progress dialog is prepared again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Holds the running info loader, so that cancelling the progress dialog or onDestroy can stop
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Scroll offset of the track-info dialog's scroll view. It is read from the live view in
	 * onSaveInstanceState and reapplied in updateTrackInfoView.
	 */
	int trackInfoScrollY;

	/** A finished load is no longer pending. */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** New info opens at the top; the views are filled by onPrepareDialog. */
	void fillTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * removeDialog drops the managed dialog entirely, so the next showDialog builds a fresh one
	 * through onCreateDialog.
	 */
	void dismissTrackInfoProgress()
	{
		removeDialog(DIALOG_GETTING_TRACK_INFO);
	}
	/**
	 * These six strings are the dialog's content. showTrackInfo fills them, onSaveInstanceState
	 * and onCreate carry them across recreation, and a null or empty one hides its section in
	 * updateTrackInfoView.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Declared volatile so that a write from any thread is visible to the UI thread, which reads
	 * it in onPrepareDialog through isDifferentFromLastBadUrl.
	 */
	volatile String lastBadUrl;
	
	/**
	 * Every broadcast is ignored unless the service's playlist is the same list as this
	 * activity's, so playback started from another list never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ( isServiceOnCurrentPlaylist() )
			{
				if ( "com.mivorio.dev677517.app706265.broadcast.STATE_CHANGED".equals(action) )
				{
					String stateString = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.STATE");
					// PlaybackState.valueOf throws NullPointerException when the extra is missing,
					// and IllegalArgumentException for a name that is not a constant.
					switch ( PlaybackState.valueOf(stateString) )
					{
						// Resets the bar and label to zero and takes the title from the service.
						// The blink timer is started, so the time label flashes while the track
						// loads.
						case Preparing:
							if ( audioService != null )
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if ( blinkTimer != null && currentTimeView != null )
							{
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if ( seekBar != null )
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Playing:
							// updateProgressBar rereads the duration and position. It also
							// schedules progressUpdater, which keeps ticking while the service
							// plays.
							updateProgressBar();
							updatePlayPauseButtons(true);
							if ( blinkTimer != null && currentTimeView != null )
							{
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if ( blinkTimer != null )
								blinkTimer.stop();
							break;
						case Stopped:
							// The seek bar reference is nulled in onStop, so it may need to be
							// found again here.
							if ( seekBar == null )
								seekBar = findViewById(R.id.seekbar);
							if ( seekBar != null )
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if ( blinkTimer != null && currentTimeView != null )
							{
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked unless it already shows the no_track text. A
							// custom message left by the ERROR branch is therefore cleared on
							// stop.
							if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
								setTrackTitle("");
							break;
						default:
							break;
					}
					// Rows are redrawn after any state change, so each row's playing or paused
					// marker follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else if ( "com.mivorio.dev677517.app706265.broadcast.POSITION_CHANGED".equals(action) )
				{
					if ( seekBar != null )
					{
						// The position shares its unit with getDuration, which sets the bar's
						// maximum in updateProgressBar; TimeFormatter turns it into the label
						// text.
						int seekPosition = intent.getIntExtra("com.mivorio.dev677517.app706265.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ( "com.mivorio.dev677517.app706265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
				{
					String title = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.NOW_PLAYING_TEXT");
					// A null or empty title becomes the no_track string. A non-empty one is
					// replaced by "" while the service is stopped and the current status is not
					// no_track. For example, a late title broadcast after a stop leaves the title
					// blank instead of showing the stopped track.
					if ( title == null || title.length() == 0 )
						title = getString(R.string.no_track);
					else
					{
						if ( audioService != null
								&& audioService.getPlaybackState() == PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track)) )
						{
							title = "";
						}
					}
					setTrackTitle(title);
				}
				else if ( "com.mivorio.dev677517.app706265.broadcast.TRACK_CHANGED".equals(action) )
				{
				}
				else if ( "com.mivorio.dev677517.app706265.broadcast.ERROR".equals(action) )
				{
					// The error text takes the title's place, and is recorded in statusText like
					// any other title; a broadcast without the extra changes nothing.
					String message = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.ERROR_MESSAGE");
					if ( message != null )
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET".equals(action) )
			{

			}
			else if ( "com.mivorio.dev677517.app706265.SetRingtoneService.ERROR".equals(action) )
			{

			}
		}
	}
	
	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent by startPlaylistLoad,
	 * expandPlaylist and savePlaylist. The playlist itself comes from the manager's static
	 * getLoadedPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// This is computed before the playlist field is replaced, because it must compare
				// the service's list with the old local list. It is true when the service has no
				// list at all, or has that same list.
				boolean oldSame = (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
				// The modes stored in preferences override whatever the loaded playlist carried.
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio226033_PlaylistManager.getLoadedPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The freshly loaded list is written back through the manager. savePlaylist
					// also republishes it as the manager's loaded playlist.
					savePlaylist();
					if ( oldSame )
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateProgressBar();
					// After a reload while paused on this list, the time label stops blinking,
					// just as the Paused state broadcast would do.
					if ( audioService != null
							&& isServiceOnCurrentPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused)
					{
						if ( blinkTimer != null )
							blinkTimer.stop();
					}
				}
			}
			else if ( "com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// With no saved playlist to load, the list is expanded again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ( "com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				boolean oldSame = (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio226033_PlaylistManager.getLoadedPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if ( oldSame )
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ( "com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if ( "com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// PlaylistStatus.valueOf throws for an unknown name. Of the statuses, only
				// ERROR_EXPANDING needs action, which is hiding the refresh spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS");
				if ( statusName != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch ( status )
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	// Carries the service's current track and playback state over to the new playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if ( oldPlaylist != null )
			{
				// Called before isSameObject and isSameList compare the lists below.
				Playlist.prepareCompare();
				// When the service already holds this activity's own list object, the index search
				// is skipped and only the playback state is copied over.
				if ( !oldPlaylist.isSameObject(playlist) )
				{
					// A different list leaves the service's playlist untouched, because the return
					// skips setPlaylist below.
					if ( !oldPlaylist.isSameList(newPlaylist) )
						return;
					int index = oldPlaylist.getCurrentIndex();
					// The old index is trusted only while it still names the service's current
					// track. Otherwise the track is looked up in the new list, first by item and
					// then by url. For example, if the service plays url U, the old index points
					// elsewhere, and U sits at 5 in the new list, then index 5 becomes current.
					if ( index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem()) )
					{
						AudioItem item = audioService.getCurrentItem();
						if ( item != null )
						{
							index = newPlaylist.indexOf(item);
							if ( index == -1 )
								index = newPlaylist.indexOfUrl(item.url);
						}
						else
						{
							index = -1;
						}
					}
					// Not found, or -1, leaves the new list's current index as it was built.
					if ( newPlaylist.isValidIndex(index) )
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service takes the new list whenever both are non-null, including the case where
			// it had no list before.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * The request code and track position are parked in the pending fields, so the permission
	 * result or dialog callback can finish the job. With the permission already held, the ringtone
	 * is set at once and the pending fields are cleared.
	 */
	private void handleStoragePermission(int requestCode, int trackPosition)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = trackPosition;
		
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// showConfirmDialog attaches this one listener to both buttons, so
							// which is the only way to tell OK from Cancel.
							switch ( which )
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionArg = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The request code comes from the pending field that was set
									// above. onRequestPermissionsResult switches on that code and
									// reads the track from pendingPermissionArg.
									ActivityCompat.requestPermissions(Audio226033.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
									break;
								default:
									pendingPermissionRequest = -1;
									pendingPermissionArg = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionArg = -1;
						}						
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Each request code maps to one RingtoneManager type, and any other code does nothing.
			switch ( requestCode )
			{
				case PERMISSION_SET_RINGTONE:
					setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}
	
	/**
	 * An empty grantResults array, which the system gives when the request is interrupted, is
	 * treated as a denial. The pending fields are cleared on every path, including codes handed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch ( requestCode )
		{
			case PERMISSION_SET_RINGTONE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_SET_NOTIFICATION:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_SET_ALARM:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}
	
	/**
	 * maxAgeMillis is passed as the MAX_AGE_MILLISECS extra. onCreate passes 0 when the track-info
	 * dialog was showing or fetching, and one day otherwise. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent i = new Intent("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.action.LOAD", null, Audio226033.this, Audio226033_PlaylistManager.class);
		i.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", "Audio226033_playlist.json");
		i.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}
	
	/**
	 * The title is followed by whichever of artist, album and year are non-empty, in brackets and
	 * comma-separated. For example, title "Song", artist "Band" and year "1999" give "Song (Band,
	 * 1999)". The uri is appended when isStream is true. Without a title, the uri alone is
	 * used, or an empty string. A null item gives an empty string too, not wrapped in listening_to.
	 */
	private String describeItem(AudioItem item)
	{
		String message = "";
		if ( item != null )
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if ( title != null && title.length() > 0 )
			{
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear )
				{
					title += " (";
					if ( hasArtist )
					{
						title += artist;
						if ( hasAlbum )
						{
							title += ", " + album;
						}
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasAlbum )
					{
						title += album;
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasYear )
					{
						title += year;
					}
					title += ")";
				}
				// Stream urls are added even after a bracketed part, giving the form "Song (Band)
				// " followed by the url.
				if ( item.isStream() )
				{
					if ( title.length() > 0 )
						title += " ";
					title += item.url;
				}
			}
			else
			{
				if ( item.url != null && item.url.length() > 0 )
				{
					title = item.url;
				}
				else
				{
					title = "";
				}
			}
			message = title;
		}
		return message.length() == 0 ? "" : getString(R.string.listening_to, message);
	}
	
	/**
	 * Without a bound cache service, or for a null or empty uri, this is false. Otherwise it asks
	 * whether a file exists at the path the cache service maps the uri to.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}
	
	/**
	 * Reconciles the cache service's per-url flags with the files on disk and with what the
	 * service is playing. The background pass returns whether any flag changed, and onPostExecute
	 * redraws the rows only in that case and only if not cancelled. activity must be assigned
	 * before execute, because doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio226033 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ( activity.playlist != null && activity.cacheService != null )
			{
				boolean keepDownloads = CacheSettings.keepDownloads();
				boolean autoDownload = CacheSettings.isAutoDownloadQueued();
				if ( activity.audioService != null )
				{
					boolean sameList = activity.playlist.isSameList(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// track, so no row counts as current below.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					AudioItem item;
					boolean isCurrentTrack;
					// The loop checks isCancelled on each pass; onStop cancels the task with
					// interruption.
					for ( int i = 0; i < playlistSize && !isCancelled(); i++ )
					{
						item = activity.playlist.getItem(i);
						if ( item != null )
						{
							String uri = item.url;
							isCurrentTrack = item.isSameTrack(currentItem);
							if ( activity.cacheService.hasItem(uri) )
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded flag is kept only when keepDownloads is on and the
								// cached file is still on disk. In every other case it is cleared.
								if ( cacheItem.downloaded && !(keepDownloads && activity.isCachedFileAvailable(uri)) )
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued entry starts downloading, but
								// only if the item is downloadable and not a live stream.
								if ( autoDownload && cacheState == CacheState.QUEUED )
								{
									if ( item.isDownloadable() && !item.source.isLive() )
									{
										activity.cacheService.download(item.url, false, false);
									}
								}
								else
								{
									// A row still marked as playing or streaming is reset to
									// stopped unless it is the service's current track on this
									// same list.
									if ( cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING )
									{
										if ( !sameList || !isCurrentTrack )
										{
											activity.cacheService.setStatus(uri, CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track's status is written even for a url the cache
							// service had no entry for. It becomes STREAMING or PLAYING while
							// playing, and PAUSED while paused; a stopped service writes nothing.
							if ( sameList && isCurrentTrack )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the downloaded flags can be checked,
					// because nothing is known about playback.
					int playlistSize = activity.playlist.size();
					AudioItem item;
					for ( int i = 0; i < playlistSize && !isCancelled(); i++ )
					{
						item = activity.playlist.getItem(i);
						if ( item != null )
						{
							String uri = item.url;
							if ( activity.cacheService.hasItem(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(keepDownloads && activity.isCachedFileAvailable(uri)) )
							{
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled()
		{

		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns an autoboxed boolean, so this cast never yields null.
			Boolean changed = (Boolean)result;
			if ( !isCancelled() )
			{
				if ( changed )
				{
					if ( activity.recyclerView != null )
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * The loader's callbacks call this. The pending item is cleared first, so a later
	 * onSaveInstanceState no longer saves a fetch to restart. The dialog work is posted to the
	 * handler, which belongs to the main thread because the activity created it.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if ( handler != null )
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// ShoutcastInfo.empty() is compared by reference, so only that exact
						// shared instance counts as having no stream data.
						if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() )
						{
							String nl = System.getProperty("line.separator");
							// A Shoutcast song title follows the item title after two line
							// separators. The stream block lists, one per line, online or offline
							// status, current and unique listeners, peak, maximum and bitrate.
							if ( shoutcastInfo.getSongTitle().length() > 0 )
								trackInfoTitle = item.title + nl + nl + shoutcastInfo.getSongTitle();
							else
								trackInfoTitle = item.title;
							trackInfoShoutcast = (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ nl + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
								+ nl + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
								+ nl + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
								+ nl + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						// Artist, album and year are always cleared here, so those dialog sections
						// stay hidden for info shown through this path.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				});
	}

	/**
	 * SHUFFLE tints the button with themeColor. Every other mode restores the plain icon and tints
	 * it with the dimmer toolbarThemeColor, so the highlight marks the active mode.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null )
		{
			switch ( mode )
			{
				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the local list and on the service's list, saves it under PLAYLIST_MODE,
	 * where loadShuffleMode reads it, and toasts only a non-empty message. The menu items pass
	 * null, so they change the mode silently.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
			if ( mode == ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		Playlist audioServicePlaylist = null;
		if ( audioService != null )
			audioServicePlaylist = audioService.getPlaylist();
		if ( audioServicePlaylist != null )
		{
			audioServicePlaylist.shuffleMode = mode;
			if ( mode == ShuffleMode.SHUFFLE )
			{
				// The service's list is reshuffled only when hasSameTracks says it differs from
				// the local list, or when there is no local list. Otherwise only the mode is set
				// on it.
				boolean reshuffle;
				if ( playlist != null )
					reshuffle = !audioServicePlaylist.hasSameTracks(playlist);
				else
					reshuffle = true;
				if ( reshuffle )
					audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if ( adapter != null )
			adapter.notifyDataSetChanged();
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
		if ( pref != null )
		{
			Editor editor = pref.edit();
			if ( editor != null )
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so an immediate loadShuffleMode, such as the next
				// indicator tap, sees the new value.
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast(message);
	}
	
	/**
	 * OFF shows the plain icon in the dimmer color. ONE_TRACK shows the repeat-one icon in
	 * themeColor. ALL_TRACKS shows the plain icon in themeColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if ( repeatButton != null )
		{
			switch ( mode )
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The service gets the mode through its setter, while the local list's field is set directly.
	 * The value is stored under REPEAT_MODE, which loadRepeatMode reads, and only a non-empty
	 * message is toasted.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if ( audioService != null )
			audioService.setRepeatMode(mode);
		if ( playlist != null )
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
		if ( pref != null )
		{
			Editor editor = pref.edit();
			if ( editor != null )
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast(message);
	}
	
	/**
	 * OK and Cancel share onClickListener, and callers tell them apart by the which argument. Back
	 * or a touch outside the dialog goes to onCancelListener instead.
	 */
	private void showConfirmDialog(final String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Exactly one of play and pause is visible. playing counts only while the service is on this
	 * list, so playback of another list shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isServiceOnCurrentPlaylist();
		if ( playButton == null )
			playButton = findViewById(R.id.play);
		if ( playButton != null )
		{
			if ( isPlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if ( pauseButton == null )
			pauseButton = findViewById(R.id.pause);
		if ( pauseButton != null )
		{
			if ( isPlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The seek bar is looked up again on each call, because onStop drops the reference. When the
	 * service is absent or playing another list, the bar is disabled and left as it is.
	 */
	private void updateProgressBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if ( seekBar != null )
		{
			if ( audioService != null && isServiceOnCurrentPlaylist() )
			{
				seekBar.setEnabled(true);
				if ( audioService.hasTrack() )
				{
					seekBar.setMax(audioService.getDuration());
					// trackTitleView is null only before the first lookup, after onStop, or after
					// playTrackAt clears it; each case refreshes the title from the service.
					if ( trackTitleView == null )
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if ( currentPosition != -1 )
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if ( totalTime != -1 )
					{
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// This starts the one-second progressUpdater loop, which reposts itself while
					// the service keeps playing.
					if ( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						public void onStartTrackingTouch(SeekBar s) {};
						
						public void onStopTrackingTouch(SeekBar s) {};
						
						public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
						{
							// Only drags by the user seek. Progress set by the code, such as
							// progressUpdater, also calls this listener, and it must not seek the
							// player back.
							if ( fromUser )
							{
								if ( audioService != null )
								{
									if ( isServiceOnCurrentPlaylist() )
										audioService.seekTo(progress);
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}
					});
				// The buttons follow the service's real state, not the state that was last
				// broadcast.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found yet, so saved instance state still
	 * carries the title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if ( trackTitleView == null )
			trackTitleView = findViewById(R.id.track_title);
		if ( trackTitleView != null )
			trackTitleView.setText(text);
	}
	
	private void setCurrentTimeText(String time)
	{
		if ( currentTimeView == null )
			currentTimeView = findViewById(R.id.time_current);
		if ( currentTimeView != null )
			currentTimeView.setText(time);
	}
	
	private void setTotalTimeText(String time)
	{
		if ( totalTimeView == null )
			totalTimeView = findViewById(R.id.time_total);
		if ( totalTimeView != null )
			totalTimeView.setText(time);
	}
	
	/**
	 * The current index is set on the local list first. The item is then taken from the adapter,
	 * so with no adapter nothing is sent. The play request goes through startService, which keeps
	 * the service running after this activity unbinds. Clearing trackTitleView makes the next
	 * updateProgressBar reread the title.
	 */
	private void playTrackAt(int position)
	{
		if ( playlist != null )
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent i = new Intent(audioService.getPlayAction(), null, Audio226033.this, audioService.getClass());
			i.putExtra("com.mivorio.dev677517.app706265.extra.TRACK_INDEX", position);
			startService(i);
			trackTitleView = null;
			// If the service is not bound, this binds with the same intent, and onServiceConnected
			// then updates the controls. Otherwise the controls are updated at once.
			if ( !serviceBound )
			{
				serviceBindRequested = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateProgressBar();
			}
		}
	}
	
	/**
	 * Each tick flips the current-time label between visible and invisible. The state receiver
	 * starts the timer for Preparing, Playing and Stopped and stops it for Paused. blinkOn is
	 * declared after this field, but the runnable reads it only when it runs, so field order does
	 * not matter. Starting from false, the first tick makes the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			public final void run()
			{
				if ( currentTimeView != null )
				{
					if ( blinkOn )
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
	private boolean blinkOn = false;

	/**
	 * Below API 23 there is no runtime write-settings permission, so this is true. From API 23 it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean ret = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			ret = Settings.System.canWrite(Audio226033.this);
		}
		return ret;
	}
	
	/**
	 * Most controls check this before they act on the service, because the service may be playing
	 * a different activity's list.
	 */
	private boolean isServiceOnCurrentPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameList(audioService.getPlaylist());
	}
	
	/**
	 * This is false for a null uri or one equal to lastBadUrl. onPrepareDialog uses it to decide
	 * whether to fetch over HTTP.
	 */
	private boolean isDifferentFromLastBadUrl(String uri)
	{
		return uri != null && !uri.equals(lastBadUrl);
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
	 * the last one.
	 */
	private void showToast(String message)
	{
		if ( message != null && message.length() > 0 )
		{
			if ( errorToast == null )
			{
				errorToast = Toast.makeText(Audio226033.this, "", Toast.LENGTH_SHORT);
			}
			if ( errorToast != null )
			{
				errorToast.setText(message);
				errorToast.show();
			}
		}
	}
	
	/**
	 * The checks run in order: external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and a ringtone needs telephony. Only then does
	 * SetRingtoneService receive the item, the playlist folder and the type. Its outcome comes
	 * back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackPosition, int type)
	{
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) )
		{
			if ( playlist != null )
			{
				AudioItem item = null;
				if ( playlist.isValidIndex(trackPosition) )
					item = playlist.getItem(trackPosition);
				if ( item != null )
				{
					if ( item.source.isLive() )
					{
						Toast.makeText(Audio226033.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText(Audio226033.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent i = new Intent(Audio226033.this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				}
				else
				{
					Toast.makeText(Audio226033.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio226033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio226033.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by the permission codes are expected. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String name;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * A playlist holding only the storage key, the saved modes and this class name is published as
	 * the manager's loaded playlist before the EXPAND request starts. The request carries the
	 * resource ids of the four track arrays and asks the manager to save after expanding. The
	 * spinner is hidden by the EXPANDED or ERROR broadcast, or by onStop.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.action.EXPAND", null, Audio226033.this.getApplicationContext(), Audio226033_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.storageKey = "Audio226033/playlist_706265_677517_226033";
		builder.createMode = PlaylistCreateMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = this.getClass().getName();
		Audio226033_PlaylistManager.setLoadedPlaylist(builder.build());
		i.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226033_track_files);
		i.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226033_track_titles);
		i.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226033_track_descriptions);
		i.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226033_track_types);
		i.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", "Audio226033_playlist.json");
		i.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshProgress();
	}
	
	/**
	 * The adapter is created once, with this activity as its click and context-menu listener;
	 * later calls only swap its playlist. The scroll position comes from listIndex, which
	 * savePlaybackState writes to this activity's own preferences, a separate file from the mode
	 * preferences.
	 */
	private void refreshList()
	{
		if ( recyclerView != null )
		{
			if ( recyclerView.getAdapter() == null )
			{
				recyclerView.setAdapter(
					new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio226033));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences pref = this.getPreferences(Activity.MODE_PRIVATE);
			if ( pref != null )
			{
				int listIndex = pref.getInt("listIndex", 0);
				if ( layoutManager != null )
					layoutManager.scrollToPosition(listIndex);
			}
			// Track 0 starts only when the service is stopped, or paused on another list.
			// refreshPending is cleared after one attempt.
			if ( refreshPending && playlist != null && audioService != null )
			{
				boolean isSameList = playlist.isSameList(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !isSameList) )
					playTrackAt(0);
				refreshPending = false;
			}
		}
	}
	
	/**
	 * An absent key gives OFF, and valueOf throws for a stored name that is not a RepeatMode
	 * constant. valueOf never returns null, so the fallback chain below, playlist then service
	 * then OFF, runs only when no preferences object is returned.
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode result = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
		if ( settings != null )
		{
			result = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if ( result == null )
		{
			if ( playlist != null )
			{
				result = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * This works like loadRepeatMode but reads PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode result = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
		if ( settings != null )
		{
			result = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if ( result == null )
		{
			if ( playlist != null )
			{
				result = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * This saves the first fully visible row, with -1, meaning none fully visible, stored as 0. It
	 * also saves the playlist's playback state and current index. Nothing is saved before the
	 * layout manager exists.
	 */
	private void savePlaybackState()
	{
		if ( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
				listIndex = 0;
			SharedPreferences pref = this.getPreferences(Activity.MODE_PRIVATE);
			if ( pref != null )
			{
				Editor editor = pref.edit();
				if ( editor != null )
				{
					editor.putInt("listIndex", listIndex);
					if ( playlist != null )
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * onCreate reads every key written here. The scroll offset is read from the live scroll view
	 * only while the info dialog is showing; otherwise the key is omitted and onCreate defaults it
	 * to 0. A saved pending item makes onCreate load with a maximum age of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if ( pendingTrackInfoItem != null )
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ( showingTrackInfo )
		{
			if ( trackInfoView != null )
			{
				View v = trackInfoView.findViewById(R.id.scrollview);
				if ( v != null )
				{
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * The pending fields survive the trip to the system write-settings screen. onActivityResult
	 * picks them up and continues with the storage permission step.
	 */
	private void handleWriteSettingsPermission(int requestCode, int trackPosition)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = trackPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionArg = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData(Uri.parse("package:com.mivorio.dev677517.app706265"));
							// Request code 50 is matched in onActivityResult.
							startActivityForResult(i, 50);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionArg = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
				}						
			});
	}
	
	/**
	 * The permission is checked again with canWriteSettings rather than through resultCode. With
	 * it granted and both pending values set, the same request and track go on to the storage
	 * check; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingPermissionRequest != -1 && pendingPermissionArg != -1 )
					handleStoragePermission(pendingPermissionRequest, pendingPermissionArg);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The title section is always shown, falling back to track_has_no_title. Artist, album, year,
	 * stream info and description each hide their heading, divider and text when empty. The saved
	 * scroll offset is reapplied through post, so it runs after the text has been laid out.
	 */
	private void updateTrackInfoView()
	{
		if ( showingTrackInfo )
		{
			if ( trackInfoView != null )
			{
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if ( tv != null )
				{
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
					{
						tv.setText(trackInfoTitle);
					}
					else
					{
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( tv != null )
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( tv != null )
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( tv != null )
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( tv != null )
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( tv != null )
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( tv != null )
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( tv != null )
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( tv != null )
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( tv != null )
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
						if ( sv != null )
							sv.post(new Runnable() { public final void run() { sv.scrollTo(0, trackInfoScrollY); } });
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( tv != null )
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	@Override
	public void onTrackClick(int position)
	{
		// Negative positions are ignored, so only real rows start playback.
		if ( position >= 0 )
		{
			playTrackAt(position);
		}
	}
	
	/**
	 * Every entry uses the action as its group and the row position as its item id;
	 * onContextItemSelected reads both back. The track-info entry needs a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position)
	{
		if ( playlist != null )
		{
			if ( playlist.isValidIndex(position) )
			{
				AudioItem item = playlist.getItem(position);
				if ( item != null )
				{
					menu.setHeaderTitle(item.title);
					menu.add(MENU_CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ( allowRingtone && hasTelephony() )
					menu.add(MENU_CONTEXT_SET_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				if ( allowNotification )
					menu.add(MENU_CONTEXT_SET_AS_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				if ( allowAlarm )
					menu.add(MENU_CONTEXT_SET_AS_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				if ( allowShare )
					menu.add(MENU_CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * A swatch of -1 means none is available yet: themeColor then comes from the toolbar theme's
	 * text color when that theme resolves, and otherwise keeps its current value.
	 * toolbarThemeColor is a secondary text color derived from themeColor. Transport buttons and
	 * time labels take themeColor, while the two mode indicators take the dimmer color.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if ( swatchColor == -1 )
		{
			int themeStyle = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if ( themeStyle != 0 )
			{
				Context themeContext = ThemeUtils.getThemedContext(this, themeStyle);
				themeColor = ThemeUtils.getTextColor(themeContext);
			}
		}
		else
		{
			themeColor = swatchColor;
		}
		toolbarThemeColor = themeColor;
		int themeStyle = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if ( themeStyle != 0 )
		{
			Context themeContext = ThemeUtils.getThemedContext(this, themeStyle);
			toolbarThemeColor = ThemeUtils.getSecondaryTextColor(themeContext, themeColor);
		}
		ImageView playButton = findViewById(R.id.play);
		if ( playButton != null )
		{
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if ( pauseButton != null )
		{
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if ( trackTitle != null )
		{
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if ( currentTime != null )
		{
			currentTime.setTextColor(themeColor);
		}
		ImageView prevButton = findViewById(R.id.prev);
		if ( prevButton != null )
		{
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if ( nextButton != null )
		{
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicator != null )
		{
			shuffleIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if ( repeatIndicator != null )
		{
			repeatIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if ( totalTime != null )
		{
			totalTime.setTextColor(themeColor);
		}
	}
	
	/**
	 * The steps run in this order: inflate the music controls, wire the buttons, set up the list,
	 * restore saved state, obtain the playlist, attach ads, read the display rotation, and apply
	 * the theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio226033_activity_title);
		ViewStub musicControls = findViewById(R.id.music_controls);
		if ( musicControls != null )
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			// If the stub inflates to no view, the stub is hidden.
			if ( view == null )
				musicControls.setVisibility(View.GONE);
		}
		if ( playButton == null )
			playButton = findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);
		if ( pauseButton == null )
			pauseButton = findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if ( prevButton != null )
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if ( nextButton != null )
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicator != null )
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if ( repeatIndicator != null )
			repeatIndicator.setOnClickListener(this);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if ( listeningColor == -1 )
		{
			listeningColor = ColorResolver.resolve(this);
		}
		boolean isGettingTrackInfo = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingTrackInfoItem != null )
				isGettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// With no manager load in flight, the list is either loaded through the manager, when
		// expandable, or built directly from the resource arrays and shown at once. While a load
		// is running, for example after a rotation, no new request starts: the flags are
		// recomputed only on a fresh start, and the spinner is shown if an expansion is in
		// progress.
		if ( !Audio226033_PlaylistManager.isLoading(this) )
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio226033_track_types, R.array.Audio226033_track_files);
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// A maximum age of 0 is passed when the track-info dialog was showing or fetching,
				// and one day otherwise.
				startPlaylistLoad(showingTrackInfo || isGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.storageKey = "Audio226033/playlist_706265_677517_226033";
				PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio226033_track_files, R.array.Audio226033_track_titles,
					R.array.Audio226033_track_descriptions, R.array.Audio226033_track_types);
				trackBuilder.createMode = PlaylistCreateMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.className = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio226033_track_types, R.array.Audio226033_track_files);
				needRefreshAction = playlistExpandable;
			}
			if ( Audio226033_PlaylistManager.isExpanding(this) )
			{
				showRefreshProgress();
			}
		}
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();
		applyThemeColors(-1);
	}
	
	/**
	 * serviceBindRequested stops a second bind during the gap before onServiceConnected sets
	 * serviceBound. The receivers are registered only when their fields are null, and onStop
	 * clears those fields. The service may not be connected yet, so updateProgressBar may leave
	 * the bar disabled until the connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		if ( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;
			Intent i = new Intent("com.mivorio.dev677517.app706265.audio.action.START", null, Audio226033.this, AudioService.class);
			i.putExtra("com.mivorio.dev677517.app706265.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if ( audioServiceReceiver == null )
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev677517.app706265.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev677517.app706265.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev677517.app706265.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev677517.app706265.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev677517.app706265.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}
		if ( ringtoneReceiver == null )
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev677517.app706265.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}
		if ( playlistReceiver == null )
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				registerReceiver(playlistReceiver, playlistIntentFilter);
		}
		updateProgressBar();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Only an expandable list is refreshed here. After an expansion it is expanded again, and
	 * after a save it is reloaded with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AdManager.resume();
			PlaylistStatus status = Audio226033_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio226033_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isThemeAvailable(Audio226033.this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * The share item is promoted to the action bar, or removed. The refresh item is kept only when
	 * needRefreshAction is set, and it is stored so showRefreshProgress can put a spinner in it. A
	 * spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if ( showShareAction )
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null )
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressWhenReady )
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady, and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;	
		}
		else
		{
			progressWhenReady = true;
		}
	}
	
	/**
	 * Clears any remembered request, so a recreated menu does not bring the spinner back.
	 */
	private void hideRefreshProgress()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		progressWhenReady = false;
	}
	
	@Override
	public void onClick(View view)
	{
		if ( view != null )
		{
			int id = view.getId();
			// Play hands the service this list and its current index, or 0 when there is no list,
			// plus player type 0.
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, Audio226033.this, audioService.getClass());
					i.putExtra("com.mivorio.dev677517.app706265.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					i.putExtra("com.mivorio.dev677517.app706265.extra.PLAYER_TYPE", 0);
					startService(i);
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent i = new Intent(audioService.getPauseAction(), null, Audio226033.this, audioService.getClass());
					startService(i);
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent i = new Intent(audioService.getStopAction(), null, Audio226033.this, audioService.getClass());
					startService(i);
				}
			}
			else if ( id == R.id.prev )
			{
				// Previous and next drive the service only when it is on this list. Otherwise they
				// just move the local current index and redraw the rows, without starting
				// playback.
				if ( isServiceOnCurrentPlaylist() )
				{
					Intent i = new Intent(audioService.getPrevAction(), null, Audio226033.this, audioService.getClass());
					startService(i);
				}
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio226033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if ( id == R.id.next )
			{
				if ( isServiceOnCurrentPlaylist() )
				{
					Intent i = new Intent(audioService.getNextAction(), null, Audio226033.this, audioService.getClass());
					startService(i);
				}
				else if ( playlist != null )
				{
					playlist.advance(AddReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio226033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Shuffle toggles between its two modes. Repeat cycles OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, and each step toasts the new mode.
				ShuffleMode mode = loadShuffleMode();
				if ( mode == ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				RepeatMode mode = loadRepeatMode();
				switch ( mode )
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch ( item.getItemId() )
		{
			// With a track in the service, the share text is listening_to applied to the
			// now-playing text, unless that is no_track, followed by a stream's url. Otherwise the
			// list's current item is described. If that is still empty, the text names
			// listeningColor.
			case R.id.share:
				String shareBody = "";
				if ( audioService != null && audioService.hasTrack() )
				{
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) )
					{
						shareBody = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isStream() )
					{
						if ( shareBody.length() > 0 )
							shareBody += " ";
						shareBody += currentItem.url;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					shareBody = describeItem(playlist.getCurrentItem());
				}					
				if ( shareBody.length() == 0 )
				{
					shareBody = getString(R.string.listening_to, ColorResolver.getColorName(this, listeningColor));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(sharingIntent);
				handled = true;
				break;
			case R.id.stop:
				if ( audioService != null )
				{
					Intent i = new Intent(audioService.getStopAction(), null, Audio226033.this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			case R.id.refresh:
			{
				// The list position is saved before expanding, so refreshList can scroll back to
				// it when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// The repeat menu items are handled only while a playlist exists; without one they
			// fall through to super.
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio226033.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The item id is the row position set in onTrackContextMenu, and the group is the action. An
	 * id of -1 or an unknown group goes to super. Every matched group reports the item as handled,
	 * even when its checks led to no action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int position = item.getItemId();
		if ( position != -1 )
		{
			switch ( item.getGroupId() )
			{
				case MENU_CONTEXT_PLAY_NOW:
				case MENU_CONTEXT_PLAY_LATER:
					playTrackAt(position);
					break;
				case MENU_CONTEXT_TRACK_INFO:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null )
						{
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_CONTEXT_SHARE:
					if ( allowShare )
					{
						Intent sharingIntent;
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem(position);
							if ( audioItem != null )
							{
								String shareBody = describeItem(audioItem);
								if ( shareBody.length() == 0 )
								{
									shareBody = getString(R.string.listening_to, ColorResolver.getColorName(this, listeningColor));
								}
								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
							}
							else
							{
								Toast.makeText(Audio226033.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								sharingIntent = null;
							}
						}
						else
						{
							Toast.makeText(Audio226033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							sharingIntent = null;
						}
						if ( sharingIntent != null )
							startActivity(sharingIntent);
					}
					break;
				// Pause and stop act only when this row is the current row of the list the service
				// is playing, and they turn off auto-start before sending the action.
				case MENU_CONTEXT_PAUSE:
					if ( audioService != null && playlist != null )
					{
						boolean isPlayingThisTrack = false;
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if ( playlist.isSameList(audioServicePlaylist) && playlist.isCurrentIndex(position) )
							isPlayingThisTrack = true;
						if ( isPlayingThisTrack )
						{
							audioService.setAutoStart(false);
							audioService.startIndex = 0;
							Intent i = new Intent(audioService.getPauseAction(), null, Audio226033.this, audioService.getClass());
							startService(i);
						}
					}
					break;
				case MENU_CONTEXT_STOP:
					if ( audioService != null && playlist != null )
					{
						boolean isPlayingThisTrack = false;
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if ( playlist.isSameList(audioServicePlaylist) && playlist.isCurrentIndex(position) )
							isPlayingThisTrack = true;
						if ( isPlayingThisTrack )
						{
							audioService.setAutoStart(false);
							audioService.startIndex = 0;
							Intent i = new Intent(audioService.getStopAction(), null, Audio226033.this, audioService.getClass());
							startService(i);
						}
					}
					break;
				// Clearing rewinds the service to 0 when this row is playing, and resets the
				// cached progress for the row's url. Rows are redrawn when either of these
				// happened.
				case MENU_CONTEXT_CLEAR:
					if ( audioService != null && playlist != null )
					{
						boolean isPlayingThisTrack = false;
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if ( playlist.isSameList(audioServicePlaylist) && playlist.isCurrentIndex(position) )
							isPlayingThisTrack = true;
						if ( isPlayingThisTrack )
						{
							audioService.setAutoStart(false);
							audioService.startIndex = 0;
							audioService.seekTo(0);
						}
						if ( cacheService != null )
							cacheService.setProgress(playlist.urlAt(position), 0);
						if ( isPlayingThisTrack || cacheService != null )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// The setting path starts with the write-settings check, then moves to the storage
				// permission, and finally reaches setRingtone. On API 23+ without write access
				// this goes through the settings screen, onActivityResult, perhaps the runtime
				// permission dialog, and onRequestPermissionsResult before the ringtone is set.
				case MENU_CONTEXT_SET_AS_RINGTONE:
					if ( allowRingtone )
					{
						if ( !canWriteSettings() )
						{
							handleWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
						}
						else
						{
							handleStoragePermission(PERMISSION_SET_RINGTONE, position);
						}
					}
					break;
				case MENU_CONTEXT_SET_AS_NOTIFICATION:
					if ( allowNotification )
					{
						if ( !canWriteSettings() )
						{
							handleWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
						}
						else
						{
							handleStoragePermission(PERMISSION_SET_NOTIFICATION, position);
						}
					}
					break;
				case MENU_CONTEXT_SET_AS_ALARM:
					if ( allowAlarm )
					{
						if ( !canWriteSettings() )
						{
							handleWriteSettingsPermission(PERMISSION_SET_ALARM, position);
						}
						else
						{
							handleStoragePermission(PERMISSION_SET_ALARM, position);
						}
					}
					break;
				// Live or non-downloadable items are ignored. With the cache service bound, it
				// downloads directly; otherwise AudioCacheService is started with a DOWNLOAD
				// intent. This entry sets AUTOPLAY, which the plain cache entry below leaves off.
				case MENU_CONTEXT_CACHE_AND_PLAY_NOW:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null )
						{
							if ( audioItem.isDownloadable() && !audioItem.source.isLive() )
							{
								if ( cacheService != null )
								{
									cacheService.download(audioItem.url, false, true);
								}
								else
								{
									Intent i = new Intent("com.mivorio.dev677517.app706265.AudioCache.action.DOWNLOAD", null, Audio226033.this.getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", audioItem.url);
									i.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", true);
									startService(i);
								}
							}
						}
					}
					break;
				case MENU_CONTEXT_CACHE:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null )
						{
							if ( audioItem.isDownloadable() && !audioItem.source.isLive() )
							{
								if ( cacheService != null )
								{
									cacheService.download(audioItem.url, false, false);
								}
								else
								{
									Intent i = new Intent("com.mivorio.dev677517.app706265.AudioCache.action.DOWNLOAD", null, Audio226033.this.getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", audioItem.url);
									i.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", false);
									startService(i);
								}
							}
						}
					}
					break;
				case MENU_CONTEXT_CANCEL_DOWNLOAD:
					if ( playlist != null && cacheService != null )
					{
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null )
						{
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// This deletes through the bound cache service, or else through a DELETE intent to
				// AudioCacheService.
				case MENU_CONTEXT_REMOVE_FROM_CACHE:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null )
						{
							if ( cacheService != null )
							{
								cacheService.deleteItem(audioItem.url);
							}
							else
							{
								Intent i = new Intent("com.mivorio.dev677517.app706265.AudioCache.action.DELETE", null, Audio226033.this.getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", audioItem.url);
								startService(i);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * The list position and playback state are saved on every pause, so refreshList can restore
	 * the scroll on the next visit.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The framework calls this only when the activity is recreated for a configuration change,
		// so the flag marks that case.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
	
	/**
	 * The list is saved unless the manager is already saving. The cache sync is cancelled, and the
	 * service is unbound even if only a bind request is pending. Receivers are unregistered and
	 * their fields nulled so onStart registers them again. View references are dropped and found
	 * again lazily, and the spinner is hidden.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if ( playlistExpandable )
		{
			if ( !Audio226033_PlaylistManager.isSaving(this) )
			savePlaylist();
		}
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if ( serviceBound || serviceBindRequested )
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if ( audioServiceReceiver != null )
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null )
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null )
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	/**
	 * The list travels through the manager's static loaded-playlist slot, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev677517.app706265.Audio226033.PlaylistManager.action.SAVE", null, Audio226033.this, Audio226033_PlaylistManager.class);
		i.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", "Audio226033_playlist.json");
		Audio226033_PlaylistManager.setLoadedPlaylist(playlist);
		startService(i);
	}
	
	@Override
	protected void onDestroy()
	{
		// The info loader is cancelled and the service reference dropped. onStop has already
		// unbound the service by this point.
		super.onDestroy();
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// The time label may still be blinking from a pause.
		if ( blinkTimer != null )
			blinkTimer.stop();
	}
	
	/**
	 * The service comes from the binder's serviceRef. If the service has no list or an empty one,
	 * it takes this activity's list. If it has the same list, this activity adopts the service's
	 * object and points the adapter at it, so both share one current index. The indicators are
	 * then reread from preferences.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
            {
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceRef.get();
				serviceBound = true;
				updateProgressBar();
				if ( audioService.getPlaybackState() == PlaybackState.Paused)
				{
					if ( blinkTimer != null )
						blinkTimer.stop();
				}
				if ( playlist != null && audioService != null )
				{
					Playlist oldPlaylist = audioService.getPlaylist();
					if ( oldPlaylist == null || oldPlaylist.size() == 0 )
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					else if ( playlist.isSameList(oldPlaylist) )
					{
						playlist = oldPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							((PlaylistAdapter)adapter).setPlaylist(playlist);
						}
					}
					if ( refreshPending )
					{
						playTrackAt(0);
						refreshPending = false;
					}
				}
				updateShuffleIndicator(loadShuffleMode());
				updateRepeatIndicator(loadRepeatMode());
            }
			
			@Override
			public final void onServiceDisconnected(ComponentName className)
            {
				serviceBound = false;
            }
		};

	/**
	 * Posted on the seek bar's handler. The runnable reposts itself every 1000 ms while the
	 * service plays, and stops once playback ends or onStop nulls seekBar. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			public void run()
			{
				if ( audioService != null )
				{
					if ( seekBar != null )
					{
						int currentPosition = audioService.getPosition();
						if ( currentPosition != -1 )
						{
							seekBar.setProgress(currentPosition);
							setCurrentTimeText(TimeFormatter.format(currentPosition));
						}
						else
						{
							seekBar.setProgress(currentPosition);
							setCurrentTimeText("0:00");
						}
						if ( audioService.isPlaying() )
							seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	
	/**
	 * On connection, the cache service is asked to load this activity's cache file. A disconnect
	 * clears the bound flag and the load task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
            {
				ServiceBinder binder = (ServiceBinder)service;
				cacheService = (AudioCacheService)binder.serviceRef.get();
				cacheBound = true;
				cacheService.requestLoad("Audio226033_cache.dat");
            }
			
			@Override
			public final void onServiceDisconnected(ComponentName className)
            {
				cacheBound = false;
				cacheLoadTask = null;
			}
		};
		
	/**
	 * A color of -1 leaves the music controls' background unchanged. The swatch goes on to
	 * applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatchColor)
	{
		if ( color != -1 )
		{
			toolbarColor = color;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if ( musicControls != null )
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchColor);
	}
	
	/**
	 * Only a phone type of NONE counts as no telephony; when the TelephonyManager is unavailable,
	 * telephony is assumed.
	 */
	private boolean hasTelephony()
	{
		boolean ret = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Managed dialog ids, used with showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context menu group ids. The item id carries the row position, so these need only differ from
	 * one another.
	 */
	private static final int MENU_CONTEXT_PLAY_NOW = 14;
	private static final int MENU_CONTEXT_PLAY_LATER = 15;
	private static final int MENU_CONTEXT_TRACK_INFO = 6;
	private static final int MENU_CONTEXT_SHARE = 4;
	private static final int MENU_CONTEXT_PAUSE = 16;
	private static final int MENU_CONTEXT_STOP = 17;
	private static final int MENU_CONTEXT_CLEAR = 18;
	private static final int MENU_CONTEXT_SET_AS_RINGTONE = 1;
	private static final int MENU_CONTEXT_SET_AS_NOTIFICATION = 2;
	private static final int MENU_CONTEXT_SET_AS_ALARM = 3;
	private static final int MENU_CONTEXT_CACHE_AND_PLAY_NOW = 11;
	private static final int MENU_CONTEXT_CACHE = 12;
	private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CONTEXT_REMOVE_FROM_CACHE = 19;
	
	/**
	 * -1 means not resolved yet; onCreate fills it from ColorResolver, and sharing falls back to
	 * its name.
	 */
	int listeningColor = -1;
	private Toast errorToast = null;
	private int themeColor = 0xDFFFFFFF;
	private int toolbarThemeColor = 0xDFFFFFFF;
	private int toolbarColor;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * serviceBound follows the live connection, while serviceBindRequested marks a bind that is
	 * still in flight; onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private int displayRotation = -1;
	/**
	 * -1 in both means no ringtone request is waiting on a permission step.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	/**
	 * Used as request codes for requestPermissions, stored in pendingPermissionRequest, and
	 * matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;
	
	/**
	 * Created with the activity, so posted work such as showTrackInfo and the fallback runnables
	 * in onPrepareDialog runs on the main thread.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch ( id )
		{
			// The layout is inflated on each creation and kept in trackInfoView, so
			// updateTrackInfoView and onSaveInstanceState work on the live view. OK and cancel
			// both clear showingTrackInfo, so the dialog is not brought back after recreation.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(Audio226033.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio226033.this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface d, int button)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface d)
							{
								showingTrackInfo = false;
							}
						})
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Audio226033.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops and forgets the running loader. With no task running, the
				// cancel only dismisses the dialog.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						public final void onCancel(DialogInterface d)
						{
							if ( trackInfoTask != null )
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * This runs on every showDialog, including the automatic reshow after recreation. For the
	 * progress dialog that means the fetch for the pending item is started, or restarted, here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch ( id )
		{
			case DIALOG_TRACK_INFO:
				if ( !showingTrackInfo )
					return;
				updateTrackInfoView();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem pendingItem = pendingTrackInfoItem;
				if ( pendingItem != null )
				{
					// A live stream is fetched over HTTP unless its uri equals lastBadUrl, in
					// which case empty info is shown at once.
					if( pendingItem.source.isLive() )
					{
						if ( isDifferentFromLastBadUrl(pendingItem.url) )
						{
							pendingTrackInfoItem = pendingItem;
							TrackResolveListener callback = new TrackResolveListener(Audio226033.this, pendingItem);
							HttpTrackInfoLoader infoTask = new HttpTrackInfoLoader(callback);
							trackInfoTask = infoTask;
							infoTask.execute(pendingItem.url);
						}
						else
						{
							showTrackInfo(pendingItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						// Non-live items use an asset loader or a file loader. An asset path gets
						// the playlist folder prefixed, so folder "audio" and url "a.mp3" open
						// "audio/a.mp3". If opening fails, the pending state is cleared and
						// ShowTrackInfoRunnable is posted instead.
						pendingTrackInfoItem = pendingItem;
						TrackInfoCallback callback = new TrackInfoCallback(Audio226033.this, pendingItem);
						if ( pendingItem.isAsset() )
						{
							AssetInfoTask infoTask = new AssetInfoTask(callback);
							trackInfoTask = infoTask;
							try
							{
								String uri = pendingItem.url;
								String folder = playlist != null ? playlist.folder : null;
								if ( folder != null && !"".equals(folder) )
									uri = folder + "/" + uri;
								infoTask.execute(getAssets().openFd(uri));
							}
							catch ( IOException ioe )
							{
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if ( handler != null )
									handler.post(new ShowTrackInfoRunnable(Audio226033.this, pendingItem));
							}
						}
						else
						{
							FileTrackInfoTask infoTask = new FileTrackInfoTask(callback);
							trackInfoTask = infoTask;
							infoTask.execute(pendingItem.url);
						}
					}
				}
				else
				{
					// With no pending item, for example after a cancel, NoTrackInfoRunnable is
					// posted instead of starting a load.
					if ( handler != null )
						handler.post(new NoTrackInfoRunnable(Audio226033.this));
				}
				break;
		}
	}
	
	/**
	 * Before each display, the submenu entries that match the stored shuffle and repeat modes are
	 * checked. The repeat default case falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if ( shuffleModeMenu != null )
		{
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if ( shuffleModeSubMenu != null )
			{
				MenuItem checkedItem = null;
				ShuffleMode mode = loadShuffleMode();
				checkedItem = shuffleModeSubMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( checkedItem != null )
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if ( repeatModeMenu != null )
		{
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if ( repeatModeSubMenu != null )
			{
				MenuItem checkedItem = null;
				RepeatMode mode = loadRepeatMode();
				int modeItem = R.id.repeat_mode_off;
				switch ( mode )
				{
					case OFF:
						modeItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItem = R.id.repeat_mode_all;
						break;
					default:
						modeItem = R.id.repeat_mode_off;
						break;
				}
				checkedItem = repeatModeSubMenu.findItem(modeItem);
				if ( checkedItem != null )
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
