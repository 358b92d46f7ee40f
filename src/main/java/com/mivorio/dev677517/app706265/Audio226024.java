/*
 * Runs one screen that lists a fixed set of audio tracks and drives a bound AudioService from it.
 * The playlist is built in one of two ways. It is either built at once from resource arrays, or,
 * when it is expandable, it is loaded or expanded by Audio226024_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into the playlist field, the list adapter and the service's
 * playlist. Playback commands go out as intents to the bound service, and its state comes back
 * through AudioServiceReceiver, which keeps the seek bar, time labels, title and play/pause
 * buttons in step. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the local and the service playlist on each change. Row context menus lead to ringtone setting,
 * sharing and a track-info flow whose loaders post back through the main-thread handler before a
 * dialog is shown.
 */
package com.mivorio.dev677517.app706265;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as both the row-click and the
 * row-context-menu listener for PlaylistAdapter; populateList passes this activity to the adapter
 * constructor in all three argument places.
 */
public class Audio226024 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Static, so one helper is shared by every instance of this screen; the only read of it here is
   * in isParentReachable.
   */
  private static ThemeHelper themeHelper = new ThemeHelper();

  /**
   * Dialog ids for the managed showDialog/removeDialog calls. Showing the progress dialog is what
   * starts a track-info load, in onPrepareDialog, and the plain dialog then shows the result.
   */
  static final int TRACK_INFO_DIALOG = 2;
  static final int TRACK_INFO_PROGRESS_DIALOG = 3;

  /**
   * The parent screen counts as reachable only when the theme helper reports the "material" theme
   * as available.
   */
  @Override protected boolean isParentReachable() { return themeHelper.isThemeAvailable(this, "material"); }
  @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
  @Override protected boolean isDetailActivity() { return false; }
  @Override protected boolean isToolbarEnabled() { return true; }
  @Override protected void setContentView() { setContentView(R.layout.audio_main); }
  /**
   * Overridden with an empty body, so the superclass's handling of the user-leave hint never runs
   * for this screen.
   */
  @Override protected void onUserLeaveHint() {}

  @Override protected boolean getHandleCustomWindowColor() { return false; }

  private int toolbarColor;

  /**
   * The last text given to setTrackTitle. It is saved in onSaveInstanceState, put back on screen
   * in onCreate, and compared with the no_track string when playback stops.
   */
  private String statusText;
  /**
   * Filled by showTrackInfo or by the file/asset loader callback, read by onPrepareDialog to fill
   * the info dialog, and carried across recreation through the instance-state bundle.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
  trackInfoShoutcast, trackInfoDescription;
  /**
   * -1 means not yet resolved; onCreate fills it once through ColorResolver, and the share actions
   * use its colour name as fallback text when a track yields nothing to describe.
   */
  int defaultAccentColor = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private CacheLoader cacheLoadTask;
  /**
   * Replaced from PodcastPreferences on every onStart, so the STREAM value only holds until the
   * first start.
   */
  private PlayerMode playerType = PlayerMode.STREAM;

  /**
   * Null until onCreateOptionsMenu finds the refresh entry, and kept null when needRefreshAction
   * is false; the refresh animation helpers test it to know whether the menu exists yet.
   */
  private MenuItem refreshItem;
  /**
   * -1 until onCreate reads the default display's rotation.
   */
  private int lastRotation = -1;
  /**
   * Together with pendingItemIndex this holds the context-menu choice while a permission dialog or
   * the system settings screen is open, because the permission callbacks only get a request code
   * back. -1 in either means nothing is pending.
   */
  private int pendingRequestType = -1;
  private int pendingItemIndex = -1;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Starting values only; applyToolbarColors overwrites both in onCreate. The primary colour marks
   * an active control, the secondary colour an inactive shuffle or repeat indicator.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * These flags decide which entries onTrackContextMenu adds and whether onContextItemSelected
   * acts on them. shareInMenu decides whether the toolbar share item is pinned as an
   * always-visible action or removed.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareContextEnabled = true;
  private boolean shareInMenu = true;

  /**
   * True when the playlist comes from the manager service rather than straight from resources; it
   * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Set only in onServiceConnected and cleared on disconnect or in onStop; playTrackAt reads it to
   * decide between binding and just refreshing the seek bar.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, so onStart does not bind a second time before the
   * connection arrives; onStop unbinds when either this flag or serviceBound is set.
   */
  private boolean bindRequested = false;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;

  private TextView trackTitleView;
  /**
   * A single Toast is reused, so repeated mode changes replace the shown text instead of queueing
   * a new toast for each tap.
   */
  private Toast toast = null;
  /**
   * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll
   * offset.
   */
  private View trackInfoView;

  /**
   * onCreate resets it to false. While it is true, the next populateList or service connection may
   * start playback from index 0, and either of them clears it.
   */
  private boolean pendingRefresh;
  /**
   * Whether the options menu keeps the refresh entry; it is set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Records that a refresh animation was asked for before the menu existed, so onCreateOptionsMenu
   * can start it once refreshItem is found.
   */
  private boolean progressPending;

  /**
   * Inflates the controls and wires the buttons, restores saved state, then decides how the
   * playlist is obtained: built now from resources, loaded from the manager's saved copy, or left
   * to a manager load that is already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio226024_activity_title);

    // The controls live in a ViewStub. setInflatedId(View.NO_ID) leaves the inflated root with
    // whatever id its own layout gives it, and onToolbarSwatchReady later looks it up by
    // R.id.music_controls.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons are looked up only if they are not cached yet and are wired only if the layout
    // has them; updatePlayPauseButtons repeats the same lazy lookup.
    if (playButton == null) { playButton = findViewById(R.id.play); }
    if (playButton != null) { playButton.setOnClickListener(this); }
    if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
    if (pauseButton != null) { pauseButton.setOnClickListener(this); }

    ImageButton btnPrev = findViewById(R.id.prev);
    if (btnPrev != null) { btnPrev.setOnClickListener(this); }
    ImageButton btnNext = findViewById(R.id.next);
    if (btnNext != null) { btnNext.setOnClickListener(this); }
    ImageButton btnShuffle = findViewById(R.id.indicator_shuffle);
    if (btnShuffle != null) { btnShuffle.setOnClickListener(this); }

    ImageButton btnRepeat = findViewById(R.id.indicator_repeat);
    if (btnRepeat != null) { btnRepeat.setOnClickListener(this); }

    // The recycler is used without a null check here and in several later methods, so the layout
    // must contain R.id.recycler.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Resolved once per instance, because the -1 guard stops later calls from repeating it.
    if (defaultAccentColor == -1) {
      defaultAccentColor = ColorResolver.resolve(this);
    }
    // True when the previous instance was showing the info dialog or fetching info for a track. It
    // forces a maximum age of 0 below instead of one day.
    boolean haveTrackInfo = false;
    // The keys read here mirror those written in onSaveInstanceState. A missing key gives null,
    // false or 0, as the getters do.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      haveTrackInfo = pendingTrack != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // setTrackTitle assigns statusText again, so the restored value is also put back on screen.
      if (statusText != null) setTrackTitle(statusText);
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Display display;
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

    // Cleared before the playlist is chosen, so no earlier request for autoplay from index 0
    // carries into this instance.
    pendingRefresh = false;
    // If no manager load is in progress, expandability is worked out now and a playlist is
    // requested or built. Otherwise the running load is left alone and its broadcast delivers the
    // playlist.
    if (!Audio226024_PlaylistManager.isLoading(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio226024_track_types, R.array.Audio226024_track_files);
      if (playlistExpandable) {
        // Keeps the refresh menu entry, then asks the manager for the saved copy. With nothing
        // about track info pending, the maximum age is DateUtils.DAY_IN_MILLIS, which is
        // 86,400,000 ms; otherwise it is 0.
        needRefreshAction = true;
        // A saved copy may be up to a day old unless track info is being shown or fetched
        loadPlaylist(!showingTrackInfo && !haveTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // The non-expandable path builds the playlist synchronously from the four resource arrays
        // and shows it at once, so no manager broadcast is involved.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same storage key is used in expandPlaylist, so both ways of building the playlist
        // share it.
        builder.storageKey = "Audio226024/playlist_706265_677517_226024";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio226024_track_files,
                                         R.array.Audio226024_track_titles,
                                         R.array.Audio226024_track_descriptions, R.array.Audio226024_track_types);
        resourceBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        // The persisted shuffle and repeat choices are applied to the new playlist, so it opens in
        // the mode the user last chose.
        resourceBuilder.shuffleMode = loadPlaylistMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();
        populateList();
      }
    } else {
      // With no saved state, a fresh instance has joined a load that is already running, so
      // expandability and the refresh entry are worked out again; after recreation the restored
      // values are kept.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio226024_track_types, R.array.Audio226024_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows the spinner while an expansion is running. If the menu is not built yet,
      // startRefreshAnimation only sets progressPending.
      if (Audio226024_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Lets the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attach(this, findViewById(R.id.contentAdLayout));
    // windowManager was fetched earlier without a null check; only the display it returns is
    // checked.
    display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarColors take colours from the toolbar theme until onToolbarSwatchReady
    // supplies a text colour.
    applyToolbarColors(-1);
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * statusText is updated even when the title view is missing, so the text still survives into the
   * saved instance state.
   */
  private void setTrackTitle(String title) {
    statusText  = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private AudioService audioService;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean cacheBound;
  /**
   * Reads the stored repeat mode, with OFF as the default. The later fallbacks run only when
   * getSharedPreferences returns null, because Enum.valueOf never returns null.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      // The stored string must be the name of a RepeatMode constant; valueOf throws for any other
      // text.
      result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else {
        if (audioService != null) {
          result = audioService.getRepeatMode();
        } else {
          result = Playlist.RepeatMode.OFF;
        }
      }
    }
    return result;
  }

  /**
   * Applies the mode to the service, the local playlist and the indicator, then persists it.
   * onClick and onPrepareOptionsMenu read the stored value back, so the next tap cycles from the
   * new mode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    // commit writes synchronously, so the value is on disk before the toast shows.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    // A null or empty message, as passed from the options menu, changes the mode without a toast.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Reads the stored shuffle mode with SEQUENTIAL as the default; as in loadRepeatMode, the
   * fallbacks run only when no preferences object is returned.
   */
  private Playlist.ShuffleMode loadPlaylistMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          result = audioService.getShuffleMode();
        } else {
          result = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return result;
  }

  /**
   * Sets the mode on both playlist copies, reshuffling where needed, recolours the indicator,
   * redraws the rows in their new order and persists the choice. Switching to SEQUENTIAL only
   * changes the mode and does not shuffle anything.
   */
  private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
      // The local list is reshuffled every time SHUFFLE is chosen, even if it was already
      // shuffling.
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service copy is shuffled only when there is no local playlist or its tracks differ
        // from the local one, so a list with the same tracks as the one just shuffled is not
        // shuffled a second time.
        boolean reshuffleNeeded = (playlist == null) || !servicePlaylist.hasSameTracks(playlist);
        if (reshuffleNeeded) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(playlistMode);
    // Rows are redrawn because shuffling changes the order the adapter shows.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Also clears progressPending, so a later onCreateOptionsMenu does not start the spinner again.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }
    progressPending = false;
  }

  /**
   * When the item exists, the pending flag is cleared so onCreateOptionsMenu does not start the
   * spinner a second time.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      progressPending = false;
    } else {
      // The menu is not ready yet; start once the refresh item exists
      progressPending = true;
    }
  }

  /**
   * The playlist goes to the manager through a static slot, not through the intent; the slot must
   * be set before startService so the manager has it when the SAVE action runs.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.action.SAVE", null, this, Audio226024_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", "Audio226024_playlist.json");
    Audio226024_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
   * PlaylistManagerReceiver handles; the second one leads straight to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.action.LOAD", null, this, Audio226024_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", "Audio226024_playlist.json");
    // The age limit goes to the manager as a long extra; onCreate passes 0 or one day, and
    // onRestart passes one day.
    intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Starts a fresh expansion from the resource arrays. The manager answers with PLAYLIST_EXPANDED,
   * which installs the playlist and stops the spinner started here, or with ERROR carrying
   * ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    // The intent uses the application context rather than the activity.
    Intent intent = new Intent("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio226024_PlaylistManager.class);
    // Built with the same storage key, create mode, persisted modes and class name as the
    // resource-built playlist in onCreate, then placed in the manager's static slot before the
    // service starts.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.storageKey = "Audio226024/playlist_706265_677517_226024";
    builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
    builder.shuffleMode = loadPlaylistMode();
    builder.repeatMode = loadRepeatMode();
    builder.className = getClass().getName();
    Audio226024_PlaylistManager.setPlaylist(builder.build());
    // Only resource ids are sent, so the manager reads the track arrays itself.
    intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio226024_track_files);
    intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio226024_track_titles);
    intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio226024_track_descriptions);
    intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio226024_track_types);
    intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", "Audio226024_playlist.json");
    // Asks the manager to save the expanded list itself, which is why the PLAYLIST_EXPANDED
    // handler does not call savePlaylist.
    intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Decides whether the ringtone entry is offered and whether setAsSound accepts a ringtone
   * request.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * False when the cache service is not bound or the URL is null or empty; otherwise true only if
   * a file exists at the path the cache service gives for that URL.
   */
  private static boolean isCachedFile(Audio226024 activity, String url) {
    return activity.cacheService != null && url != null && url.length() > 0
        && new File(activity.cacheService.getPath(url)).exists();
  }

  /**
   * Brings the cache service's per-URL records in line with the playlist and the player, on a
   * background thread. It returns true when any record was changed, so onPostExecute redraws the
   * rows. Its activity field must be set before execute.
   */
  final class MetadataLoadTask extends AsyncTask<Object, Object, Boolean> {
    Audio226024 activity;

    @SuppressWarnings("unchecked")
    @Override
    protected Boolean doInBackground(Object... params) {
      // Any single change sets this, and it is never reset within the loop.
      boolean result = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // When this flag is off, every downloaded record loses its downloaded mark; when it is on,
        // only records whose file is missing on disk lose it.
        final boolean removeOrphans = CacheSettings.keepDownloads();
        final boolean downloadNextItem = CacheSettings.isAutoDownloadQueued();
        if (activity.audioService != null) {
          // isActive is true only when the service plays this same list. Otherwise active is
          // AudioItem.empty(), and isSameSong compares each row against that empty item.
          boolean isActive = activity.playlist.isSameList(activity.audioService.getPlaylist());
          AudioItem active = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks for cancellation on each row, so onStop's cancel(true) ends the work
          // early.
          for (int index = 0 ; index < count && !isCancelled() ; index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.url;
              boolean isSameSong = item.isSameTrack(active);
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // Example: a record marked downloaded, with the flag on and its file present, is
                // kept; the same record with its file deleted is unmarked and the rows are
                // redrawn.
                if (cacheItem.downloaded && !(removeOrphans && isCachedFile(activity, url))) {
                  activity.cacheService.setDownloaded(url, false);
                  result = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // With auto-download on, queued rows are downloaded unless they are not
                // downloadable or come from a live source.
                if (downloadNextItem && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    activity.cacheService.download(item.url, false, false);
                  }
                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark left on a row that is not the service's current
                  // track of this list is reset to STOPPED. This branch is skipped for queued rows
                  // while auto-download is on.
                  boolean shouldStop = !isActive || !isSameSong;
                  if (shouldStop) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }
              // The service's current track then gets its live state: STREAMING or PLAYING while
              // playing, PAUSED while paused. A stopped player leaves the record as it is.
              if (isActive && isSameSong) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    result = true;
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    result = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the downloaded marks are reconciled; play states
          // are left untouched.
          int count = activity.playlist.size();
          for (int index = 0 ; index < count && !isCancelled() ; index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.url;
              if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                  && !(removeOrphans && isCachedFile(activity, url))) {
                activity.cacheService.setDownloaded(url, false);
                result = true;
              }
            }
          }
        }
      }
      return result;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // The rows are redrawn only if the task was not cancelled, something changed and the
      // recycler still exists.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * False when either the service or the playlist is missing. It gates most service commands and
   * every broadcast that AudioServiceReceiver handles.
   */
  private boolean isPlayingThisPlaylist() {
    return ((audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist()));
  }

  /**
   * Used both as permission request codes and as pendingRequestType values. The first three equal
   * the context-menu group ids for ringtone, notification and alarm, and REQUEST_WRITE_SETTINGS
   * returns through onActivityResult.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Below Android M no runtime check exists, so the result stays true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
      result = Settings.System.canWrite(this);
    }
    return  result;
  }

  /**
   * Builds the "listening to" text for a row. Example: title "Song", artist "A", no album, year
   * "1999" gives "Song (A, 1999)". With no title only the URL is used. A null item, or one with
   * neither, gives an empty string.
   */
  private String describeTrack(AudioItem item) {
    // Stays empty when the item is null or has neither a title nor a URL, which makes the method
    // return "" so callers can fall back to their own text.
    String signature = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          signature = title + " (";
          if (hasArtist) {
            signature = signature + artist;
            if (hasAlbum) {
              signature = signature + ", " + album;
              if (hasYear) {
                signature = signature + ", " + year;
              }
            } else if (hasYear) {
              signature = signature + ", " + year;
            }
          } else if (hasAlbum) {
            signature = signature + album;
            if (hasYear) {
              signature = signature + ", " + year;
            }
          } else if (hasYear) {
            signature = signature + year;
          }
          signature = signature + ")";
        } else {
          signature = title;
        }
        // For a stream, the URL is added after a space; a stream titled Radio with no tags and URL
        // U becomes "Radio U" before wrapping.
        if (item.isStream()) {
          if (signature.length() > 0) {
            signature = signature + " ";
          }
          signature = signature + item.url;
        }
      } else {
        // With no title, the URL alone is used, even for streams, so it is not added twice.
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          signature = item.url;
        }
      }
    }
    // Non-empty text is wrapped in the listening_to format string.
    return signature.length() == 0 ? "" : getString(R.string.listening_to, signature);
  }

  /**
   * Runs the chosen sound action once storage write access is granted, either immediately, after
   * an explanation dialog, or through onRequestPermissionsResult. Because the system callback
   * carries only the request code, the item index is parked in pendingItemIndex first.
   */
  private void requestStoragePermission(final int requestType, final int itemIndex) {
    // Set before any branch, so the dialog and the permission callback can find them later.
    pendingRequestType = requestType;
    pendingItemIndex = itemIndex;
    // ContextCompat is written out with its full package name because it is not imported.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain first; the permission is requested once the user confirms.
        String msg = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                  // The request code comes from the field, not the parameter; it is the same value
                  // unless another request replaced it while the dialog was open.
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Audio226024.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);

                    break;
                  }
                  // Declining, the neutral button and any other button all drop the pending
                  // request, so a later permission result cannot act on it.
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
                  }
                  case DialogInterface.BUTTON_NEUTRAL:
                  default: {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
                  }
                }
              }
            };
        // Dismissing the dialog with back or an outside tap also drops the pending request.
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
              }
            };

        showConfirmDialog(msg, listener, cancelListener);

      } else {

        // No explanation needed, we can request the permission.

        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }
    } else {
      // Permission is already held, so the sound is set at once. An unknown request type does
      // nothing here, but the pending pair is still cleared.
      switch (requestType) {
        case REQUEST_RINGTONE: {
          setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQUEST_NOTIFICATION: {
          setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case REQUEST_ALARM: {
          setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Used when the system will not let the app write settings. On OK it opens the system screen for
   * this package, and onActivityResult continues with the storage step when the user returns.
   */
  private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
    pendingRequestType = requestType;
    pendingItemIndex = itemIndex;

    String msg = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The package URI makes the settings screen open on this app's own entry.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev677517.app706265"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestType = -1;
                pendingItemIndex = -1;
                break;
              }
              case DialogInterface.BUTTON_NEUTRAL:
              default: {
                pendingRequestType = -1;
                pendingItemIndex = -1;
                break;
              }
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingItemIndex = -1;
          }
        };

    showConfirmDialog(msg, listener, cancelListener);
  }

  /**
   * Each entry's item id is the row index and its group id chooses the action that
   * onContextItemSelected runs. An invalid index leaves the menu empty, and a null item gets a
   * generic header and no track-info entry.
   */
  @Override // OnTrackContextMenuListener
  public void onTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Without phone service the ringtone entry is left out, matching the check in setAsSound.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareContextEnabled) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * OFF shows the plain icon in the secondary colour, ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the primary colour; unknown values are drawn like OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicatorImage = findViewById(R.id.indicator_repeat);
    if (indicatorImage != null) {
      switch (repeatMode) {
        case OFF: {
          indicatorImage.setImageDrawable(getResources()
                                              .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        // The repeat-one icon is the only visual difference between the two active modes.
        case ONE_TRACK: {
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * SEQUENTIAL and unknown values show the shuffle icon in the secondary colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
    ImageButton indicatorImage = findViewById(R.id.indicator_shuffle);
    if (indicatorImage != null) {
      switch (playlistMode) {
        case SEQUENTIAL: {
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        // SHUFFLE keeps whatever drawable is already set and only changes the tint.
        case SHUFFLE: {
          indicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }



  /**
   * Handles the control bar. Play, pause and stop are ignored while the service is not bound.
   * Previous and next go through the service when it plays this list, and otherwise only move the
   * local cursor and redraw the rows.
   */
  @Override // View.OnClickListener
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // The service's playlist is replaced with this one on every tap of play, and playback begins
      // at the playlist's current index, or 0 when there is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev677517.app706265.extra.TRACK_INDEX", currentIndex);
          intent.putExtra("com.mivorio.dev677517.app706265.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AddReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles from the stored mode, not from the on-screen icon: SEQUENTIAL
        // becomes SHUFFLE and anything else becomes SEQUENTIAL.
        Playlist.ShuffleMode mode = loadPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          String message = getString(R.string.audio_shuffle_is_on);
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
        } else {
          String message = getString(R.string.audio_shuffle_is_off);
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
        // toast naming the new mode.
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode) {
          case OFF: {
            String message = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
            break;
          }
          case ONE_TRACK: {
            String message = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
            break;
          }
          case ALL_TRACKS: {
            String message = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, message);
            break;
          }
          default: {
          }
        }
      }
    }
  }

  /**
   * Builds the toolbar menu and decides whether the share and refresh entries stay.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With shareInMenu on, share is pinned to the toolbar with its own icon; otherwise the entry
    // is removed.
    if (shareInMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is captured only when refresh is wanted; a spinner requested before this point
    // is started here.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // This calls the superclass's three-argument overload, with the inflater, the menu and false.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Runs each time the menu opens, so the checked submenu entries always follow the stored modes,
   * even after the shuffle or repeat buttons changed them.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem checkedItem = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = loadRepeatMode();
        int checkedId;
        switch (mode) {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            checkedId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returning from the write-settings screen, the result code is ignored and the permission is
   * checked again. If it is granted and a request is pending, the storage permission step runs;
   * otherwise the pending request is dropped.
   */
  @Override  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          // Both values must be set; one reset by a dialog cancel stops the chain.
          if (pendingRequestType != -1 && pendingItemIndex != -1) {
            requestStoragePermission(pendingRequestType, pendingItemIndex);
          }
        } else {
          pendingRequestType = -1;
          pendingItemIndex = -1;
        }
        break;
      }
      default: {
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The granted case uses pendingItemIndex, saved when the request began. An empty grantResults
   * array, as when the request is interrupted, sets nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared after every result, including codes passed on to super.
    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Created on first use and then reused by showToast.
   */
  private Toast getToast() {
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    return toast;
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      Toast toast = getToast();
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }



  /**
   * Each tick flips the current-time label, so it blinks while playback is paused. blinkOn starts
   * false, so the first tick hides the label. AudioServiceReceiver and the service connection
   * start it on Paused; Preparing, Playing, Stopped and onDestroy stop it.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Nothing happens while the label has not been looked up yet.
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * The label's next visibility; it flips on each tick.
   */
  private boolean blinkOn = false;

  /**
   * Created during construction on the main thread, so posted runnables run there. The loader
   * callbacks use it to reach dialogs and views.
   */
  private final Handler handler = new Handler();
  /**
   * Refreshes the seek bar and time label, and posts itself again after 1000 ms while the service
   * is playing; once playback stops or onStop clears seekBar, the chain ends on its next run.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          // A position of -1 is shown as "0:00".
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          // Rescheduling through the seek bar ties the next tick to that view's handler.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };




  /**
   * The same listener serves OK and Cancel and tells them apart by the which argument; dismissing
   * the dialog goes to cancelListener instead.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }


  /**
   * Checks that external storage is mounted, that a playlist and a valid item exist, that the item
   * is not a live stream, and that a ringtone request has phone service. It then hands the item,
   * the playlist folder and the sound type to SetRingtoneService.
   */
  private void setAsSound(int index, int soundType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          // A live source cannot be set as a sound; the toast names the sound type.
          if (item.source.isLive()) {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            // Only ringtone requests need phone service; notification and alarm sounds pass this
            // check.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The service reports back through the RINGTONE_SET and ERROR broadcasts that onStart
            // registers for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
               .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names. Every caller here passes one of those
   * three, and any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    String name;
    switch (soundType) {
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
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  /**
   * Moves the local cursor, then asks the service to play that index, without auto-start. If the
   * adapter has no item at the index or the service is not bound yet, only the cursor moves.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter, so the index must match the adapter's rows.
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      // startIndex 0 and auto-start off are set before the play intent is sent.
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev677517.app706265.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes updateSeekBar reload the title from the service,
      // because it only sets the title when this view is null.
      trackTitleView = null;
      // If the service is not bound, it is bound with the same intent, and onServiceConnected then
      // runs updateSeekBar; otherwise the bar is refreshed now.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Syncs the seek bar, time labels, title and play/pause buttons with the service. The bar is
   * enabled only while the service plays this list.
   */
  private void updateSeekBar() {
    // Looked up again on every call, because onStop clears the cached reference.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The audioService check repeats one made by isPlayingThisPlaylist.
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          int duration = audioService.getDuration();
          // The duration becomes the bar maximum, so progress values are in the same units as
          // getPosition.
          seekBar.setMax(duration);
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          // -1 from the service means no position, which is shown as 0 and "0:00"; a duration of
          // -1 is shown the same way below.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.format(totalTime));
          } else {
            setTotalTimeText("0:00");
          }
          // Starts the one-second progress updater while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is installed on each call; it replaces the earlier one.
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Seeks only for moves made by the user and only when the service plays this list. The time
   * label follows the drag either way.
   */
  private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser && audioService != null) {
        if (isPlayingThisPlaylist()) {
          audioService.seekTo(progress);
        }
        setCurrentTimeText(TimeFormatter.format(progress));
      }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
  }
  /**
   * Once connected, it asks the cache service to load this screen's cache data file. A disconnect
   * clears the bound flag and the load task.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      ServiceBinder binder = (ServiceBinder) serviceBinder;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      cacheService.requestLoad("Audio226024_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheLoadTask = null;
    }
  };

  private void populateList() {
    if (recyclerView != null) {
      // The first call creates the adapter and later calls only swap in the new playlist, so the
      // adapter keeps its listeners.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio226024));
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
        }
      }
      // The list is scrolled back to the row saved under "listIndex" by saveListPosition, or to 0
      // if none was saved.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      // Autoplay from index 0 runs only when pendingRefresh is set and both the playlist and the
      // service are present; the flag is cleared after the check either way.
      if (pendingRefresh && playlist != null && (audioService != null)) {
        boolean isSame = playlist.isSameList(audioService.getPlaylist());
        // By Java precedence this is isStopped(), or isPaused() together with a different list; a
        // stopped service switches even to the same list.
        boolean shouldChange = audioService.isStopped() || audioService.isPaused() && !isSame;
        if (shouldChange) {
          playTrackAt(0);
        }
        pendingRefresh = false;
      }
    }
  }

  /**
   * Binds the audio service and registers three receivers, each only once, matching what onStop
   * undoes. The seek bar is then synced with whatever the service already knows.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // playerType is refreshed on every start.
    playerType = PodcastPreferences.getPlayerMode(this);
    // The bind is skipped while a connection exists or one is already on its way.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev677517.app706265.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev677517.app706265.extra.PLAYER_TYPE", 0);

      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created only when its field is null; onStop nulls the fields again, so the
    // pairs stay balanced across start/stop cycles.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app706265.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev677517.app706265.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev677517.app706265.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev677517.app706265.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev677517.app706265.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev677517.app706265.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // With the service not yet connected, this only disables the bar; the connection callback runs
    // it again.
    updateSeekBar();
  }

  /**
   * Undoes onStart: saves an expandable playlist, cancels background metadata work, unbinds,
   * unregisters and drops cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved here unless the manager reports a save already in progress.
    if (playlistExpandable && !Audio226024_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    // Unbinding also runs when a bind was requested but had not yet connected.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped, so the next updateSeekBar and setTrackTitle look them up again.
    trackTitleView = null;
    seekBar = null;
    // This also clears progressPending.
    stopRefreshAnimation();
  }

  /**
   * The list position is saved in every onPause, so populateList can restore it even if the
   * process dies later.
   */
  @Override
  protected void onPause() {
    super.onPause();
    saveListPosition();
    // Cleared here and set in onRetainCustomNonConfigurationInstance.
    retainingInstance = false;
  }

  /**
   * Stores the first fully visible row, plus the playlist's playback state and current index, in
   * this activity's own preferences.
   */
  private void saveListPosition() {
    // Remember current position
    if (layoutManager != null) {
      // NO_POSITION, for example when no row is fully visible, is saved as 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          // The playback state is stored by its enum name and the index as an int.
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The last manager status decides whether to expand again or reload the saved copy.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable playlist depends on the manager. EXPANDED triggers a new expansion, SAVED
    // a reload allowing one day of age, and any other status does nothing.
    if (playlistExpandable) {
      // AdManager.resume is called only on this expandable path.
      AdManager.resume();
      PlaylistStatus status = Audio226024_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }


  /**
   * Saves the track-info and flag state that onCreate reads back. The pending track is written
   * only when a load is running.
   */
  @Override  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is not written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // These are written even when null; getString then returns null on restore.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Cancels a running info loader and forgets the pending track, then stops the blink timer.
   */
  @Override  protected  void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    // The service reference is dropped here; unbinding already happened in onStop.
    pendingTrack = null;
    audioService = null;
    // The time label may still be blinking from a pause.
    if (blinkTask != null) {
      blinkTask.stop();
    }
  }

  /**
   * The track-info loader in flight; the progress dialog's cancel listener and onDestroy cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The row whose info was asked for. It is set before showDialog, read in onPrepareDialog and
   * saved as a Parcelable across recreation.
   */
  AudioItem pendingTrack;
  /**
   * volatile, so a value written on any thread is seen by the main thread that reads it in
   * isNewBadUrl.
   */
  volatile String lastBadUrl;

  /** A finished load is no longer pending. */
  void clearTrackInfo() { trackInfoTask = null; pendingTrack = null; }
  /** New info opens at the top; the views are filled by onPrepareDialog. */
  void fillTrackInfoViews() { trackInfoScrollY = 0; }
  /**
   * Removing rather than dismissing means the next showDialog creates the progress dialog again.
   */
  void dismissTrackInfoProgress() { removeDialog(TRACK_INFO_PROGRESS_DIALOG); }

  /**
   * Null is never new. Any other value is new unless it equals the last value saved in
   * lastBadUrl.
   */
  private boolean isNewBadUrl(String url) {
    // Example: with "u1" saved, "u2" counts as new and "u1" does not; with nothing saved, any
    // non-null URL is new.
    return (url == null) ? false : (!url.equals(lastBadUrl));
  }

  /**
   * Can be called off the main thread. It clears the loader state at once, then on the main thread
   * swaps the progress dialog for the info dialog opened at the top.
   */
  void showTrackInfoLater(final AudioItem item, final ShoutcastInfo shoutcast) {
    trackInfoTask = null;
    pendingTrack = null;
    // handler is a final field set during construction, so this check always passes.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TRACK_INFO_PROGRESS_DIALOG);
          showTrackInfo(item, shoutcast);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
        }
      });
    }
  }

  /**
   * Fills the dialog fields from an item and optional station data. Artist, album and year are
   * always cleared here, since only the file loaders supply them.
   */
  private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
    // ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as having
    // no station data.
    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
      String lineFeed = System.getProperty("line.separator");
      // A non-empty station song title is added after a blank line, so item "Radio" with song
      // "Tune" becomes Radio, a blank line, then Tune.
      if (shoutcast.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineFeed + lineFeed + shoutcast.getSongTitle();
       } else {
        trackInfoTitle = item.title;
      }
      // Any non-zero online value counts as online. The status is then followed by lines for
      // current and unique listeners, the peak, the maximum and the bitrate.
      trackInfoShoutcast = (shoutcast.online != 0)
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline);
      trackInfoShoutcast = trackInfoShoutcast + lineFeed +
                             getString(R.string.metadata_current_listeners,
                                       shoutcast.currentListeners,
                                       shoutcast.uniqueListeners) + lineFeed +
                             getString(R.string.metadata_peak_listeners,
                                       shoutcast.peakListeners) + lineFeed +
                             getString(R.string.metadata_max_listeners,
                                       shoutcast.maxListeners) + lineFeed +
                             getString(R.string.metadata_bitrate,
                                       shoutcast.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description always comes from the playlist item, whatever the station data holds.
    trackInfoDescription = item.description;
  }

  /**
   * Records that a configuration change is retaining the instance; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private boolean retainingInstance;

  /**
   * Creates the two managed dialogs. Content is filled later in onPrepareDialog, which runs on
   * every showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG:
        // The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach
        // its children.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            // Closing the dialog in either way clears showingTrackInfo, so it is not reopened
            // after recreation and its scroll offset is no longer saved.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case TRACK_INFO_PROGRESS_DIALOG: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the loader and removes the dialog, but only if a loader
        // exists.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }
        });
        break;
      }
      // Other ids are left to the superclass.
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * For the info dialog, this fills each section or hides it when empty. For the progress dialog,
   * this is where the load actually starts, so every showDialog of that id runs a new load.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG) {
      // Nothing is filled unless the dialog is meant to be showing and its view exists.
      if (showingTrackInfo && trackInfoView != null) {

        TextView titleView = trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, station data and description each follow the same pattern: heading,
        // divider and text are shown together when the value is non-empty and hidden together
        // otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeader != null) artistHeader.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }

        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeader != null) albumHeader.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumTextView != null) albumTextView.setVisibility(View.GONE);
        }

        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeader != null) yearHeader.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearTextView != null) yearTextView.setVisibility(View.GONE);
        }

        View icyHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
        View icyLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView icyTextView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (icyHeader != null) icyHeader.setVisibility(View.VISIBLE);
          if (icyLine != null) icyLine.setVisibility(View.VISIBLE);
          if (icyTextView != null) {
            icyTextView.setText(trackInfoShoutcast);
            icyTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (icyHeader != null) icyHeader.setVisibility(View.GONE);
          if (icyLine != null) icyLine.setVisibility(View.GONE);
          if (icyTextView != null) icyTextView.setVisibility(View.GONE);
        }

        View descHeader = trackInfoView.findViewById(R.id.description_heading);
        View descLine = trackInfoView.findViewById(R.id.description_line);
        TextView descTextView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descHeader != null) descHeader.setVisibility(View.VISIBLE);
          if (descLine != null) descLine.setVisibility(View.VISIBLE);
          if (descTextView != null) {
            descTextView.setText(trackInfoDescription);
            descTextView.setVisibility(View.VISIBLE);
            // The scroll offset is restored only when there is a description to scroll.
            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
              // Posted so the scroll runs after layout, once the content has a height to scroll
              // within.
              scroller.post(new Runnable() {
                @Override
                public void run() {
                  scroller.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descHeader != null) descHeader.setVisibility(View.GONE);
          if (descLine != null) descLine.setVisibility(View.GONE);
          if (descTextView != null) descTextView.setVisibility(View.GONE);
        }
      }
    } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
      // The pending track chooses the loader. Live sources load station data over HTTP, assets are
      // read through the AssetManager, and anything else is read as a file by URL.
      final AudioItem item = pendingTrack;
      if (item != null) {
        // A live URL equal to lastBadUrl skips the network and shows the dialog with empty station
        // data.
        if (item.source.isLive()) {
          // A stream whose URL equals lastBadUrl skips the HTTP load and shows the dialog without
          // station details.
          if (isNewBadUrl(item.url)) {
            pendingTrack = item;
            ResolveListener callback = new Audio226024_TrackInfoResolveListener(this, item);
            HttpTrackInfoLoader task = new HttpTrackInfoLoader(callback);
            trackInfoTask = task;
            task.execute(item.url);
          } else {
            // ShoutcastInfo.empty() is the identity-checked instance that showTrackInfo treats as
            // no station data.
            showTrackInfoLater(item, ShoutcastInfo.empty());
          }
        } else {
          pendingTrack = item;
          // Shared by the asset and file loaders. It clears the loader state, then on the main
          // thread fills the fields from the tags and shows the info dialog at the top.
          TrackInfoListener callback = new TrackInfoListener() {
            @Override
            public void onTrackInfoLoaded(final TrackInfo tags) {
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    trackInfoTitle = item.title;
                    // With null tags, artist, album and year become empty strings, and those
                    // sections are hidden.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                  }
                });
              }
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String path;
              String filename = item.url;
              String folder = playlist != null ? playlist.folder : null;
              // A null or empty playlist folder means the asset name is used as the whole path;
              // otherwise it is folder/name.
              if (folder == null || "".equals(folder)) {
                path = filename;
              } else {
                path = folder + "/" + filename;
              }
              task.execute(getAssets().openFd(path));
            } catch (IOException e) {
              // If the asset cannot be opened, the dialog is still shown, with only the item's own
              // title and description.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    showTrackInfo(item, ShoutcastInfo.empty());
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                  }
                });
              }
            }
          } else {
            // Any non-asset, non-live item is read by its URL.
            FileTrackInfoTask task = new FileTrackInfoTask(callback);
            trackInfoTask = task;
            task.execute(item.url);
          }
        }
      } else {
        // Without a pending track, for example after onDestroy cleared it, the spinner is removed
        // on the next main-thread turn.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          });
        }
      }
    }
  }

  /**
   * True from the moment the info dialog is shown until it is closed; saved and restored so
   * onCreate knows info was on screen.
   */
  boolean showingTrackInfo;
  /**
   * The description scroll offset to apply next; set to 0 for new info and restored from the
   * bundle after recreation.
   */
  int trackInfoScrollY;

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String actionName = intent.getAction();
      if ("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
      } else if ("com.mivorio.dev677517.app706265.SetRingtoneService.ERROR".equals(actionName)) {
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }
  /**
   * On connect, it syncs the controls, resumes blinking if paused and reconciles the playlists: an
   * empty service gets this list, and a service already holding the same list supplies its own
   * copy. The indicators are then redrawn from the stored modes.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      ServiceBinder binder = (ServiceBinder) serviceBinder;
      // The binder holds a reference to the service; the result is used below without a null
      // check.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // updateSeekBar runs before the playlist step, so it compares against the playlist field as
      // it was.
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty or missing service playlist receives this one, with auto-start off, so nothing
        // starts playing on its own.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else {
          if (playlist.isSameList(servicePlaylist)) {
            // Keep the service's copy so its order is retained
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // A pending autoplay from index 0 runs here once the service is available.
        if (pendingRefresh) {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }
      // The indicators are refreshed from preferences here because applyToolbarColors left both in
      // the secondary colour.
      updateShuffleIndicator(loadPlaylistMode());
      updateRepeatIndicator(loadRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService still points at the old instance until onDestroy.
      serviceBound = false;
    }};

  /**
   * Handles the service's broadcasts. Every action is ignored unless the service is playing this
   * screen's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String actionName = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev677517.app706265.broadcast.STATE_CHANGED".equals(actionName)) {
          String stateName = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.STATE");
          // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for null or
          // unknown text.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            // While preparing, the title comes from the service, pause is shown, blinking stops
            // with the label left visible, and progress resets to 0.
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkTask != null && currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) { seekBar.setProgress(0); }
              setCurrentTimeText("0:00");
              break;
            }
            // updateSeekBar resets the bar maximum and restarts the progress updater.
            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTask != null && currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            // Paused shows the play button and starts the time label blinking.
            case Paused: {
              updatePlayPauseButtons(false);
              if (blinkTask != null) {
                blinkTask.start();
              }
              break;
            }
            // The seek bar is looked up here if needed, since a Stopped broadcast can arrive
            // before updateSeekBar ran.
            case Stopped: {
              if (seekBar == null) {
                seekBar = findViewById(R.id.seekbar);
              }
              if (seekBar != null) { seekBar.setProgress(0); }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTask != null && currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // Any title other than the no_track text is blanked; the no_track text is left as it
              // is.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            default:
              break;
          }
          // The rows are redrawn after every state change so each row can show the new state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else if ("com.mivorio.dev677517.app706265.broadcast.POSITION_CHANGED".equals(actionName)) {
          // The position extra defaults to 0 and is shown as-is, without a check against the bar's
          // maximum.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev677517.app706265.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev677517.app706265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
          // An empty or missing text shows no_track.
          String text = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.NOW_PLAYING_TEXT");
          String title;
          if (text == null || text.length() == 0) {
            title = getString(R.string.no_track);
          } else {
            title = text;
            // While stopped, a new text is shown as blank unless the current title is no_track.
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              title = "";
            }
          }
          setTrackTitle(title);
        } else if ("com.mivorio.dev677517.app706265.broadcast.TRACK_CHANGED".equals(actionName)) {
        } else if ("com.mivorio.dev677517.app706265.broadcast.ERROR".equals(actionName)) {
          // Errors replace the title text; a null message changes nothing.
          String errorText = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.ERROR_MESSAGE");
          if (errorText != null) {
            setTrackTitle(errorText);
          }
        }
      }
    }
  }

  /**
   * Items handled here set tryDefault to false so super is skipped; anything else falls through to
   * super.onOptionsItemSelected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean tryDefault = true;

    switch (item.getItemId()) {
      // The list position is saved first, so it survives the playlist being replaced by the
      // expansion.
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        tryDefault = false;
        break;
      }

      // The share text comes from the service's now-playing text, with the URL added for streams,
      // or from the local current item through describeTrack; if both give nothing, the
      // accent-colour name is used instead.
      case R.id.share: {
        String content = "";
        // The service's text is used only when it has a track, and never when that text is
        // no_track.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) &&
              (!(title.equals(getString(R.string.no_track))))) {
            content = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isStream()) {
            if (content.length() > 0) {
              content += " ";
            }
            content += currentItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // The local current item is used only when the playlist has a current index.
          content = describeTrack(playlist.getCurrentItem());
        }
        if (content.length() == 0) {
          content = getString(R.string.listening_to, ColorResolver.getColorName(this, defaultAccentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(intent);
        tryDefault = false;
        break;
      }

      // tryDefault stays true for both shuffle items, so super.onOptionsItemSelected still runs
      // after the mode change.
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      // The repeat items act only when a playlist exists; otherwise they fall through to super.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          tryDefault = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          tryDefault = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          tryDefault = false;
        }
        break;
      }
      // This entry always answers with the no_current_track toast.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        tryDefault = false;
        break;
      }
      // Stop is consumed even when the service is not bound.
      case R.id.stop: {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      tryDefault = false;
      break;
      }
      default: {
      }
    }
    return (!tryDefault ? true : super.onOptionsItemSelected(item));
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio226024_activity_title);
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when the caller reports playing and
   * the service's list is this one.
   */
  private void updatePlayPauseButtons(boolean isPlayingThisTrack) {
    boolean showPause = isPlayingThisTrack && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  /**
   * Reported as "Audio" for every track on this screen.
   */
  @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

  /**
   * The item id is the row index set in onTrackContextMenu; -1 is ignored. Groups 11 to 19 are
   * not added by onTrackContextMenu. Each handled group returns true even when its feature
   * flag is off, so super never sees it.
   */
  @Override  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;

    // The item id carries the row index given in onTrackContextMenu.
    int itemIndex = item.getItemId();
    if (itemIndex != -1) {
      switch(item.getGroupId()) {
        // Groups 1 to 3 go through the write-settings step first when it is needed, and otherwise
        // straight to the storage permission step, which ends in setAsSound.
        case 1: {
          if(ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_RINGTONE, itemIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_RINGTONE, itemIndex);
            }
          }
          result = true;
          break;
        }
        case 2: {
          if(notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_NOTIFICATION, itemIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemIndex);
            }
          }
          result = true;
          break;
        }
        case 3: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_ALARM, itemIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_ALARM, itemIndex);
            }
          }
          result = true;
          break;
        }
        // The text comes from describeTrack, with the accent-colour name as fallback. A missing
        // playlist or row gives a toast and no share intent.
        case 4: {
          if(shareContextEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(itemIndex);
              if (track != null) {
                String signature = describeTrack(track);
                String content = "";
                if (signature.length() > 0) {
                  content = signature;
                } else {
                  content = getString(R.string.listening_to, ColorResolver.getColorName(this, defaultAccentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          result = true;
          break;
        }
        // Sets the pending track before showDialog, since onPrepareDialog reads it to start the
        // load.
        case 6: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null) {
              pendingTrack = track;
              showDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }
          result = true;
          break;
        }
        // Groups 11 and 12 download the row; 11 asks for auto-play and 12 does not. Live and
        // non-downloadable rows are skipped. Without a bound cache service, the request is sent as
        // a DOWNLOAD intent.
        case 11: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null && track.isDownloadable() && !track.source.isLive()) {
              if (cacheService != null) {
                cacheService.download(track.url, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev677517.app706265.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", track.url);
                intent.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        }
        case 12: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null && track.isDownloadable() && !track.source.isLive()) {
              if (cacheService != null) {
                cacheService.download(track.url, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev677517.app706265.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", track.url);
                intent.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        }
        // Cancelling a download needs a bound cache service; without one nothing happens.
        case 13: {
          if (playlist != null && cacheService != null) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null) {
              cacheService.cancelDownload(track.url);
            }
          }
          result = true;
          break;
        }
        // Both groups play the chosen row through playTrackAt.
        case 14:
        case 15: {
          playTrackAt(itemIndex);
          result = true;
          break;
        }
        // Pause and stop act only on the row that is the current track of the service's list;
        // other rows are consumed without effect.
        case 16: {
          if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())
              && playlist.isCurrentIndex(itemIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          result = true;
          break;
        }
        case 17: {
          if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())
              && playlist.isCurrentIndex(itemIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          result = true;
          break;
        }
        // For the playing row, the player seeks to 0 and any cache progress resets. For other
        // rows, only the cache progress resets, which needs a bound cache service.
        case 18: {
          if (audioService != null && playlist != null) {
            boolean changed;
            if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.urlAt(itemIndex), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.urlAt(itemIndex), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          result = true;
          break;
        }
        // Deletes the row's cached copy, through the bound service or, when unbound, through a
        // DELETE intent.
        case 19: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null) {
              if (cacheService != null) {
                cacheService.deleteItem(track.url);
              } else {
                Intent intent = new Intent("com.mivorio.dev677517.app706265.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", track.url);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        }
      }
    }

    // Any handled group consumes the event; everything else, including id -1, goes to super.
    return result ? true : super.onContextItemSelected(item);
  }

  /**
   * Receives the manager's results. LOADED and EXPANDED install the new playlist and sync it with
   * the service, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String actionName = intent.getAction();
      if ("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
        // Worked out before the playlist field is replaced. It is false with no service, true when
        // the service has no playlist, and otherwise true only if the service holds the same list
        // as the old local one.
        boolean startPlayer = !(audioService == null ||
                              (audioService.getPlaylist() != null) &&
                              !audioService.getPlaylist().isSameList(playlist));
        // The stored modes override whatever the restored playlist carried.
        Playlist.RepeatMode prevRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode prevShuffleMode = loadPlaylistMode();
        Playlist restoredPlaylist = Audio226024_PlaylistManager.getPlaylist();
        if (restoredPlaylist != null) {
          playlist = restoredPlaylist;
          playlist.repeatMode = prevRepeatMode;
          playlist.shuffleMode = prevShuffleMode;
          // syncPlaylist runs after the field is replaced and before populateList, so the adapter
          // receives a playlist whose cursor has been realigned.
          syncPlaylist(playlist);
          populateList();
          updateShuffleIndicator(loadPlaylistMode());
          updateRepeatIndicator(loadRepeatMode());
          // A loaded playlist is saved again right away.
          savePlaylist();
          if (startPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // The blink is started here as well, because a paused service does not send a new state
          // broadcast when the playlist is replaced.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      } else if ("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
        // No usable saved copy, so the playlist is rebuilt from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
        // Same as the LOADED path but without savePlaylist, because the expansion request asked
        // the manager to save.
        boolean startPlayer = !(audioService == null ||
                              (audioService.getPlaylist() != null) &&
                              !audioService.getPlaylist().isSameList(playlist));
        Playlist.RepeatMode prevRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode prevShuffleMode = loadPlaylistMode();
        Playlist restoredPlaylist = Audio226024_PlaylistManager.getPlaylist();
        if (restoredPlaylist != null) {
          playlist = restoredPlaylist;
          playlist.repeatMode = prevRepeatMode;
          playlist.shuffleMode = prevShuffleMode;
          syncPlaylist(playlist);
          populateList();
          updateShuffleIndicator(loadPlaylistMode());
          updateRepeatIndicator(loadRepeatMode());
          if (startPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops even when no playlist was delivered.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
      } else if ("com.mivorio.dev677517.app706265.Audio226024.PlaylistManager.broadcast.ERROR".equals(actionName)) {
        // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING leads to any
        // action.
        String statusName = intent.getStringExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }

    /**
     * Realigns the restored playlist with what the service is playing, then hands it to the
     * service. By the time this runs the caller has already set the playlist field to
     * restoredPlaylist, so the isSameObject() test compares the service copy against the restored one.
     * If the service holds an unrelated playlist, this returns before touching the service.
     */
    private void syncPlaylist(Playlist restoredPlaylist) {
      if (audioService != null && restoredPlaylist != null) {
        Playlist sourcePlaylist = audioService.getPlaylist();
        if (sourcePlaylist != null) {
          // This is called before the isSameObject and isSameList checks below.
          Playlist.prepareCompare();
          if (!sourcePlaylist.isSameObject(playlist)) {
            if (!sourcePlaylist.isSameList(restoredPlaylist)) {
              return;
            }
            // The service's own cursor is reused when it still points at the item the service is
            // playing; otherwise the item is searched for in the restored list.
            int sourceIndex = sourcePlaylist.getCurrentIndex();
            // Example: the service cursor is 3 but its current item now sits at 5. indexOf finds
            // 5; if that fails, a URL match is tried, and if both fail the index is -1.
            if (sourceIndex == -1 || !AudioItem.isSameTrack(sourcePlaylist.getItem(sourceIndex),
                  audioService.getCurrentItem())) {
              // Find the service's current track in the restored playlist
              AudioItem sourceItem = audioService.getCurrentItem();
              if (sourceItem != null) {
                sourceIndex = restoredPlaylist.indexOf(sourceItem);
                if (sourceIndex == -1) {
                  sourceIndex = restoredPlaylist.indexOfUrl(sourceItem.url);
                }
              } else {
                sourceIndex = -1;
              }
            }
            // An index of -1 or one out of range leaves the restored cursor as it was.
            if (restoredPlaylist.isValidIndex(sourceIndex)) {
              restoredPlaylist.setCurrentIndex(sourceIndex);
            }
          }
          // The restored list takes the service's playback state even when both references are the
          // same object.
          restoredPlaylist.playbackState = audioService.getPlaybackState();
        }
        // Reached in every case except the early return, so the service ends up holding the
        // restored playlist.
        audioService.setPlaylist(restoredPlaylist);
        audioService.startIndex = 0;
      }
    }
  }

  @Override
  public void onTrackClick(int index) {
    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    if (index >= 0) {
      playTrackAt(index);
    }
  }

  /**
   * Cancelled and cleared in onStop.
   */
  private MetadataLoadTask metadataTask;

  @Override
  protected void onResume() {
    super.onResume();
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * A swatch of -1 leaves the controls' background alone. The text colour is always passed on, so
   * -1 there makes applyToolbarColors use theme colours.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);

  }

  /**
   * Picks the primary colour from the argument or the toolbar theme, derives the secondary colour
   * from it, and tints every control; the shuffle and repeat indicators get the secondary colour.
   */
  private void applyToolbarColors(int resolvedColor) {
    // With -1 and no resolvable toolbar theme, the primary colour keeps its previous value.
    if (resolvedColor == -1) {
      int activeThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (activeThemeId != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activeThemeId));
      }
    } else {
      primaryColor = resolvedColor;
    }
    // The secondary colour equals the primary unless the theme supplies a separate secondary text
    // colour.
    secondaryColor = primaryColor;
    int activeThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
    if (activeThemeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, activeThemeId), primaryColor);
    }

    ImageView image = findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    image = findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    image = findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    image = findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // Both indicators are reset to the secondary colour here, even when their mode is active; the
    // next updateShuffleIndicator or updateRepeatIndicator call makes an active mode primary
    // again.
    image = findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    image = findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }
}
