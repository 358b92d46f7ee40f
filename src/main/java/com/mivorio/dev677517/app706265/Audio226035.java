/*
 * Shows a list of audio tracks and a control bar (seek bar, times, title, play/pause,
 * previous/next, shuffle, repeat) kept in step with a bound AudioService. The playlist is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, requested from
 * Audio226035_PlaylistManager by load, expand and save intents that are answered by broadcasts to
 * PlaylistManagerReceiver. Play, pause and stop reach the service as startService intents, and its
 * state returns through AudioServiceReceiver broadcasts and calls on the bound instance. onStart
 * binds and registers the receivers, and onStop undoes both. Shuffle and repeat modes live in
 * shared preferences and are copied into both playlists.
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
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;

public class Audio226035 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean autoPlayEnabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the "material" theme is
     * available.
     */
    private static ThemeHelper parentChecker = new ThemeHelper();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in cacheConnection and may stay null. When it is missing, the download and delete
     * menu actions start the cache service with intents instead, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The list shown in the RecyclerView. It may be replaced by the service's own instance on
     * connection, or by a loaded or expanded list from the manager, so code checks it for null
     * until one arrives.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Code checks it for
     * null before use, except where isPlayingPlaylist or servicePlaylistMatches has already shown
     * it is non-null.
     */
    private AudioService audioService;
    private CacheLoader cacheLoader;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Cancelled and dropped in onStop. Its doInBackground reads this activity's fields through the
     * task's activity field.
     */
    private CacheStatusTask cacheTask;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState records
     * it and onCreate restores it. Each newly filled info resets it to 0, so new text opens at the
     * top.
     */
    int trackInfoScrollY;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Loader for the track info being fetched. Cancelling the progress dialog or destroying the
     * activity cancels it, and the finished callbacks set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the load.
     * onSaveInstanceState stores it as "GettingTrackInfo", so a recreated activity knows a load
     * was under way.
     */
    AudioItem pendingTrackInfoItem;

    /** A finished load is no longer pending. */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /** New info opens at the top; the views are filled by onPrepareDialog. */
    void fillTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Destroys the managed progress dialog instead of only hiding it, so the next showDialog(3)
     * builds a new one through onCreateDialog.
     */
    void dismissTrackInfoProgress() {
        this.removeDialog(3);
    }
    /**
     * URL of a live stream whose last info lookup returned ShoutcastInfo.empty(). While the URL
     * matches, onPrepareDialog shows empty info for it instead of starting a new
     * HttpTrackInfoLoader. It is written in the ResolveListener callback and kept across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Texts shown by the track info dialog. fillTrackInfo and the info listeners set them, and
     * they are saved with the instance state so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be on screen. OK and cancel clear it, and
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * find its child views.
     */
    private View trackInfoView;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the next setupPlaylistAdapter call or service connection starts track 0 and then
     * clears the flag. onCreate resets it to false on every creation.
     */
    private boolean playlistRefreshPending;
    /**
     * True when the playlist comes from the manager service, by loading or expanding, rather than
     * straight from resource arrays. It decides whether onStop saves the list and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh progress request made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and restored, and it is compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable or from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * -1 means not resolved yet. onCreate fills it once from ColorResolver, and share texts use
     * its colour name when no track text exists.
     */
    int defaultColor;
    /**
     * Ringtone request carried across the write-settings screen and the storage permission
     * request; -1 in either field means no request is pending. Refusals, cancels and completions
     * set both fields back to -1.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;

    /**
     * Player mode read again from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode;
    /**
     * One Toast, created lazily and reused by showToast, so each message is shown through the same
     * toast object.
     */
    private Toast toast;
    /**
     * Tints for the control icons and texts, recomputed by applyToolbarColors. The active tint
     * marks play controls and enabled modes, and the inactive tint marks modes that are off.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is set as soon as bindService is called, so onStart and playTrack do not bind
     * a second time, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Gates for the ringtone, notification, alarm and share context menu entries and for the share
     * action. The constructor sets all five to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    /**
     * Visibility the blinker applies on its next tick. Each tick applies it and then flips it.
     */
    private boolean blinkOn;

    /**
     * Created in the constructor, so it posts to the thread that built the activity. Dialog
     * changes made from loader callbacks go through it.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation;

    /**
     * Background colour given by onToolbarSwatchReady and applied to the music controls.
     */
    private int toolbarColor;

    /**
     * Connection to AudioService. onStart binds it, and so does playTrack when no bind has been
     * requested yet.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef. A
            // binder of any other type would throw ClassCastException here.
            Audio226035.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio226035.this.serviceBound = true;
            Audio226035.this.updateSeekBar();
            // If the service is already paused when the connection arrives, the time label starts
            // blinking, in the same way the Paused broadcast does.
            if (Audio226035.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio226035.this.startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty list that isSameList
            // matches, the activity adopts the service's instance, so both share one object and
            // the adapter shows it. A different non-empty list is left in the service untouched.
            // An empty or missing service list is replaced by the activity's list.
            if (Audio226035.this.playlist != null && Audio226035.this.audioService != null) {
                Playlist servicePlaylist = Audio226035.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio226035.this.playlist.isSameList(servicePlaylist)) {
                        Audio226035.this.playlist = servicePlaylist;
                        Audio226035.this.audioService.startIndex = 0;
                        Audio226035.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio226035.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio226035.this.audioService.setPlaylist(Audio226035.this.playlist);
                    Audio226035.this.audioService.startIndex = 0;
                    Audio226035.this.audioService.setAutoStart(false);
                }
                // A pending refresh plays the first track as soon as the service is available,
                // then the flag is cleared so this runs only once.
                if (Audio226035.this.playlistRefreshPending) {
                    Audio226035.this.playTrack(0);
                    Audio226035.this.playlistRefreshPending = false;
                }
            }
            // The indicators are drawn from the persisted modes, not from the service's playlist.
            Audio226035.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio226035.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. As soon as it connects, the cache service is asked to load
     * the state file "Audio226035_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio226035.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio226035.this.cacheBound = true;
            Audio226035.this.audioCacheService.requestLoad("Audio226035_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio226035.this.cacheBound = false;
            // The loader goes with the binding, so a reconnect starts without one.
            Audio226035.this.cacheLoader = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio226035.this.currentTimeView != null) {
                if (Audio226035.this.blinkOn) {
                    Audio226035.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio226035.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The visibility is applied first and the flag flipped afterwards, so successive
                // ticks alternate. While currentTimeView is null, the flag does not change.
                Audio226035.this.blinkOn = !Audio226035.this.blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current time once a second. It posts itself again on the seek
     * bar only while the service reports playing, so pausing or stopping ends the loop, and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio226035.this.audioService != null) {
                if (Audio226035.this.seekBar != null) {
                    final int position = Audio226035.this.audioService.getPosition();
                    // -1 means the service has no position, so the label shows 0:00 instead of a
                    // formatted -1.
                    if (position != -1) {
                        Audio226035.this.seekBar.setProgress(position);
                        Audio226035.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio226035.this.seekBar.setProgress(position);
                        Audio226035.this.setCurrentTimeText("0:00");
                    }

                    if (Audio226035.this.audioService.isPlaying()) {
                        Audio226035.this.seekBar.postDelayed(Audio226035.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets -1 sentinels for values resolved later (default colour, pending ringtone request,
     * display rotation). It starts in streaming mode, with every menu feature enabled and nothing
     * bound.
     */
    public Audio226035() {
        this.defaultColor = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.streamMode = PlayerMode.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio226035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Wires the controls, restores dialog and menu state, then obtains the playlist. Expandable
     * playlists go through the manager service and arrive later through PlaylistManagerReceiver,
     * which onStart registers. Other playlists are built here synchronously. The saved flags are
     * restored before the load age is chosen, and playlistView and layoutManager are set up before
     * setupPlaylistAdapter needs them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio226035_activity_title);
        // The control bar sits in a ViewStub, which is hidden if inflating yields nothing. The
        // buttons found afterwards are optional and get click listeners only when they are
        // present.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the buttons, the RecyclerView has no null check, so the layout must contain
        // R.id.recycler.
        this.playlistView = this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = ColorResolver.resolve(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a load in progress or a dialog that was showing counts as restoring track
            // info, which changes the max age passed to loadPlaylist below.
            restoringTrackInfo = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.playlistRefreshPending = false;
        // When the manager is neither loading nor expanding, this screen decides how the list is
        // obtained. Otherwise a request is already running. The expandable flags are recomputed
        // only on a fresh start, and an expansion in progress shows the refresh spinner until its
        // broadcast arrives.
        if (!Audio226035_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio226035_track_types, R.array.Audio226035_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // On a normal start the cached playlist may be up to a day old. With track info
                // shown or being restored, 0 is passed instead.
                long maxAge;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Built synchronously from the file, title, description and type arrays, with
                // shuffle and repeat modes read from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio226035/playlist_706265_677517_226035";
                builder = builder.fromResources(this, R.array.Audio226035_track_files, R.array.Audio226035_track_titles, R.array.Audio226035_track_descriptions, R.array.Audio226035_track_types);
                builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio226035_track_types, R.array.Audio226035_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio226035_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, this.findViewById(R.id.contentAdLayout));
        // The rotation is read only when the window manager returns a display; otherwise it stays
        // -1.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the foreground colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of possible parent activities, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reports the parent as reachable only when the shared ThemeHelper reports the "material"
     * theme as available.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio226035.parentChecker.isThemeAvailable(this, "material");
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist. onCreate passes one day on a normal start and 0
     * when restoring track info.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.action.LOAD", null, this, Audio226035_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", "Audio226035_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Rebuilds the playlist from resources in the manager service. A bare playlist carrying
     * storage key, modes and class name is parked in the manager through setCurrentPlaylist before
     * the intent starts, and the arrays are passed by resource id. The refresh spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio226035_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio226035/playlist_706265_677517_226035";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio226035_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226035_track_files);
        intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226035_track_titles);
        intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226035_track_descriptions);
        intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226035_track_types);
        intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", "Audio226035_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * The playlist is parked in the manager before the save intent is sent. The save uses the same
     * file name as loadPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.action.SAVE", null, this, Audio226035_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME", "Audio226035_playlist.json");
        Audio226035_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row as "listIndex" in this activity's own preferences, and
     * setupPlaylistAdapter scrolls back to it. Example: if rows 3 to 9 are fully shown, 3 is
     * stored; if no row is fully visible, NO_POSITION becomes 0. The playback state name and
     * current index are stored too when a playlist exists, and commit writes synchronously.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Attaches the playlist to the RecyclerView, creating the adapter the first time and swapping
     * the list on later calls, then scrolls to the saved row.
     */
    private void setupPlaylistAdapter() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio226035));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh restarts playback from the first track only if the service is
            // stopped, or is paused on a playlist that no longer matches.
            if (this.playlistRefreshPending && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }

                this.playlistRefreshPending = false;
            }
        }

    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when nothing is stored. Example: a stored
     * "ALL_TRACKS" gives ALL_TRACKS. valueOf throws IllegalArgumentException for a name that is no
     * constant and never returns null, so the fallback chain below runs only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for the shuffle mode stored under "PLAYLIST_MODE", defaulting
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * True only when the service is bound and its playlist is the same list as this screen's.
     * Controls use it to choose between commanding the service and only moving the local cursor.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0, writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE gives false. A
     * false result hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone;
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        } else {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Replaces the refresh action with a progress view. If the menu does not exist yet, the
     * request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Restores the plain refresh action and drops any parked request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Shows exactly one of play and pause when both exist. Pause shows only when playing is true
     * and the service plays this screen's list; otherwise play shows. Buttons not found before are
     * looked up again.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it inactive. SHUFFLE changes
     * only the tint, to active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to both playlists. When shuffle is turned on, the activity's list is
     * reshuffled, and the service's list is reshuffled separately only when it does not hold the
     * same tracks or the activity has no list. The mode is then drawn, the list redrawn, and the
     * mode persisted under "PLAYLIST_MODE". A toast appears only when a message is given; the
     * options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF and unknown modes show the plain repeat icon tinted inactive. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS back to the plain icon, both ending with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on the service first, then on the local list, draws it and persists it under
     * "REPEAT_MODE". Either target may be missing; the preference is written in any case.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Redraws both indicators from the persisted modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void startBlinking() {
        if (this.statusBlinker != null) {
            this.statusBlinker.start();
        }
    }

    /**
     * Stops the blink and forces the label visible, so a pause blink never ends with the time
     * hidden. Nothing happens while currentTimeView is still unknown.
     */
    private void stopBlinking() {
        if (this.statusBlinker != null && this.currentTimeView != null) {
            this.statusBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar and the current time back to zero, looking up the seek bar again if onStop
     * dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * cache service's path for that URL.
     */
    private boolean isCachedFileAvailable(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getPath(url)).exists();
    }

    // Fills the track info dialog fields from the item and, for live streams, the server statistics.
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as
        // having no stream statistics.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes after a blank line. For example, title "News" and song
            // title "Live" give "News", an empty line, then "Live".
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Builds the statistics block with one item per line: online or offline status,
            // current and unique listeners, peak, maximum and bitrate, joined by the platform line
            // separator.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared here. The listener for non-live tracks fills them
        // afterwards from the loaded tag info.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Receives finished live-stream lookups. The pending state is cleared at once, while the
     * dialog swap is posted to the handler: the progress dialog is removed, the texts filled, the
     * scroll reset and the info dialog shown, in that order.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio226035.this.removeDialog(3);
                    Audio226035.this.fillTrackInfo(item, info);
                    Audio226035.this.trackInfoScrollY = 0;
                    Audio226035.this.showingTrackInfo = true;
                    Audio226035.this.showDialog(2);
                }
            });
        }

    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareCompare is called before the comparisons below.
                Playlist.prepareCompare();
                // If the service still holds the activity's previous list object, only the
                // playback state is copied. If it holds some other object, that object must be the
                // same list; otherwise the method returns without touching the service.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }

                    // Finds where the service's current track sits in the new list. Example: if
                    // index 4 of the service's list holds the playing item, 4 is kept and applied
                    // to the new list. If it does not, indexOf and then indexOfUrl search the new
                    // list. A -1 from both leaves the new list's cursor where it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before it is handed to the
                // service. When the service has no list, the new list is handed over unchanged.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A null URL counts as matching, so a live item without a URL shows empty info instead of
     * starting a lookup.
     */
    private boolean differsFromLastBadUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored. The toast is created lazily with empty text and reused,
     * with its text replaced for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Display name of a RingtoneManager type for messages. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * First step of the ringtone chain when writing system settings is not yet allowed. It stores
     * the request and explains the need. On OK it opens the system screen for managing this
     * package's write-settings access with request code 50, which onActivityResult handles.
     * Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio226035.this.pendingRingtoneType = -1;
                        Audio226035.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev677517.app706265"));
                        Audio226035.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio226035.this.pendingRingtoneType = -1;
                        Audio226035.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio226035.this.pendingRingtoneType = -1;
                Audio226035.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The grant is judged by calling canWriteSettings again, not by resultCode. With the right
     * granted, the chain continues with the storage permission for the stored type and track.
     * Without it, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of the ringtone chain. Request types 1, 2 and 3 select ringtone, notification
     * and alarm, and double as permission request codes so onRequestPermissionsResult can map the
     * answer back. When storage permission is already granted, the sound is set at once and the
     * pending request cleared. Otherwise the system request runs, after a rationale dialog when
     * the platform asks for one.
     */
    private void ensureStoragePermission(int requestType, int trackIndex) {
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio226035.this.pendingRingtoneType = -1;
                                Audio226035.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code, matching the direct
                                // request below.
                                ActivityCompat.requestPermissions(Audio226035.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio226035.this.pendingRingtoneType);
                                break;
                            default:
                                Audio226035.this.pendingRingtoneType = -1;
                                Audio226035.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio226035.this.pendingRingtoneType = -1;
                        Audio226035.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Types outside 1 to 3 do nothing, but they still clear the pending request.
            switch (requestType) {
                case 1:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for the ringtone type, that the device has telephony.
     * Each failure shows a long toast. When all checks pass, SetRingtoneService receives the item,
     * the playlist folder and the ringtone type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The menu item id carries the track index and the group id carries the action, as
     * onTrackContextMenu sets them up. An id of -1 goes straight to the superclass. Groups handled
     * here return true even when a check inside prevents the action, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // The ringtone, notification and alarm entries first check that system
                    // settings may be written. If not, requestWriteSettingsPermission runs, and
                    // the storage step follows from onActivityResult.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, itemId);
                            break;
                        }

                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, itemId);
                            break;
                        }

                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, itemId);
                            break;
                        }

                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // The share text is the item's description. When describeItem
                                // returns an empty string, the listening_to string with the
                                // default colour's name is used instead.
                                String description = this.describeItem(item);
                                String text = description.length() == 0
                                        ? this.getString(R.string.listening_to, ColorResolver.getColorName(this, this.defaultColor))
                                        : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Track info parks the item and shows the progress dialog.
                            // onPrepareDialog for id 3 then starts the matching loader.
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Download with autoplay, only for downloadable items that are not live. A
                        // bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the URL and the autoplay flag.
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev677517.app706265.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Same as group 11, but without autoplay.
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.url, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.mivorio.dev677517.app706265.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one this entry does nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(itemId);
                    break;
                case 15:
                    this.playTrack(itemId);
                    break;
                case 16:
                    // Pause and stop reach the service only when the chosen row is the current
                    // track of the list the service is playing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart: for the current track of the service's list, playback seeks to 0
                    // and the cached progress is reset. For any other track, only the cached
                    // progress is reset, which needs the cache service. The list is redrawn only
                    // when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Deleting calls the bound cache service directly or, when it is not
                            // bound, starts it with a DELETE intent for the URL.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.url);
                                break;
                            }

                            Intent intent = new Intent("com.mivorio.dev677517.app706265.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", item.url);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Moves the list cursor to index. When the adapter has an item there and the service exists,
     * it hands the list over and sends a play intent carrying TRACK_INDEX. Nothing is sent while
     * the service is not yet connected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev677517.app706265.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the now-playing text from
            // the service again, because it sets the title only when this view is null.
            this.trackTitleView = null;
            // When unbound, the same play intent is used to bind with BIND_AUTO_CREATE;
            // onServiceConnected then updates the seek bar.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up on every call. With a
     * track loaded, max becomes the duration, position and times are shown (-1 becomes 0:00), and
     * the once-a-second progress loop starts if playing. A new change listener replaces the
     * previous one on each call.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list.
                        // The time label follows the thumb either way.
                        if (fromUser && Audio226035.this.audioService != null) {
                            if (Audio226035.this.isPlayingPlaylist()) {
                                Audio226035.this.audioService.seekTo(progress);
                            }

                            Audio226035.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Once the bar is enabled, play and pause follow the service's playing flag.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // The bar is disabled when the service is not bound or plays another list.
                // Position and times keep their last values.
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Keeps share as an always-visible action when enabled and removes it otherwise. The refresh
     * item stays only when needRefreshAction is set, and a parked spinner request is replayed on
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves the list's scroll position each time the screen pauses, and clears the retention flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * Only expandable playlists react. The manager's stored status decides whether to expand again
     * (EXPANDED) or reload the saved file, accepting up to a day of age (SAVED). Other statuses do
     * nothing, and AdManager.resume runs on the same path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio226035_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to AudioService with a START intent and player type 0 unless a bind is already under
     * way. It then registers each of the three receivers once and syncs the control bar. The
     * receivers stay registered until onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev677517.app706265.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev677517.app706265.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev677517.app706265.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev677517.app706265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev677517.app706265.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev677517.app706265.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev677517.app706265.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev677517.app706265.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding. The cache task is cancelled, the service unbound and the receivers unregistered.
     * The cached seek bar and title view are dropped so they are looked up again later, and the
     * refresh spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio226035_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * This setter and the next two look their label up lazily and ignore the text while the view
     * is absent.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * statusText is updated even when the title view is missing, so the saved state keeps the
     * latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Id 2 is the track info dialog, whose inflated layout is kept in trackInfoView; OK and cancel
     * both clear showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the
     * running loader. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio226035.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio226035.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running loader is cancelled here, and the pending item and the
                        // managed dialog are dropped along with it.
                        if (Audio226035.this.trackInfoTask != null) {
                            Audio226035.this.trackInfoTask.cancel(true);
                            Audio226035.this.trackInfoTask = null;
                            Audio226035.this.pendingTrackInfoItem = null;
                            Audio226035.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Id 2 copies the stored texts into the info dialog. Id 3 starts the load for
     * pendingTrackInfoItem: a network lookup for live streams, an asset reader for asset items and
     * a file reader for the rest. With no pending item, the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section below is shown only when its text is non-empty. Otherwise its heading,
        // divider and text are all set to GONE, so no empty block remains.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is applied only when a description is shown. The
                            // scroll is posted to the scroll view instead of run at once, so it
                            // happens after the new text has been set.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio226035.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A network lookup starts unless this URL's last lookup came back empty; in
                    // that case empty info is shown directly.
                    if (this.differsFromLastBadUrl(item.url)) {
                        this.pendingTrackInfoItem = item;
                        ResolveListener listener = new ResolveListener() {
                            @Override
                            public void onResolved(ShoutcastInfo info) {
                                // The empty result is compared by identity, so lastBadUrl is set
                                // only when the listener receives the ShoutcastInfo.empty()
                                // instance itself.
                                if (info == ShoutcastInfo.empty()) {
                                    Audio226035.this.lastBadUrl = item.url;
                                }

                                Audio226035.this.showTrackInfo(item, info);
                            }
                        };
                        HttpTrackInfoLoader loader = new HttpTrackInfoLoader(listener);
                        this.trackInfoTask = loader;
                        // The loader is also kept in trackInfoTask, so cancelling the progress
                        // dialog can stop it.
                        loader.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    // For non-live tracks, the progress dialog is removed and fillTrackInfo runs
                    // with empty statistics. Artist, album and year are then taken from the loaded
                    // info when there is one; a null info leaves them empty.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            Audio226035.this.trackInfoTask = null;
                            Audio226035.this.pendingTrackInfoItem = null;
                            Audio226035.this.removeDialog(3);
                            Audio226035.this.fillTrackInfo(item, ShoutcastInfo.empty());
                            if (info != null) {
                                Audio226035.this.trackInfoArtist = info.artist;
                                Audio226035.this.trackInfoAlbum = info.album;
                                Audio226035.this.trackInfoYear = info.year;
                            }

                            Audio226035.this.trackInfoScrollY = 0;
                            Audio226035.this.showingTrackInfo = true;
                            Audio226035.this.showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path adds the playlist folder in front when there is one.
                            // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3", while a
                            // null or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio226035.this.showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio226035.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog texts, flags and pending item. The scroll offset is read from the live
     * dialog only while it is shown; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Marks that a configuration change is retaining state for this instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running info loader and forgets the pending item and the service reference. It
     * also stops the blink so its ticks no longer touch the label.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        // The time label may still be blinking from a pause.
        if (this.statusBlinker != null) {
            this.statusBlinker.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes here are the request types from ensureStoragePermission, and 3 again maps to
        // ringtone type 4. grantResults can be empty when the request is interrupted, which counts
        // as a refusal.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Whatever the answer, the pending request is over.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * A background of -1 means there is no swatch colour; any other value tints the music
     * controls. The foreground goes to applyToolbarColors, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(foregroundColor);
    }

    /**
     * Takes the active tint from color or, for -1, from the toolbar theme's text colour; with no
     * such theme the previous active tint stays. The inactive tint starts equal to it and becomes
     * the theme's secondary text colour when a theme exists. Play, pause, previous, next, title
     * and times get the active tint. Shuffle and repeat get the inactive tint until
     * updateModeIndicators repaints them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }

        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }

        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Routes control bar clicks. Play and pause go to the service when it exists. Previous and
     * next go to the service only when it plays this list; otherwise they move the local cursor
     * and redraw, or show a toast when there is no list. Shuffle toggles, and repeat cycles from
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback resumes at the list's current index, or at 0 when there is no list.
                    intent.putExtra("com.mivorio.dev677517.app706265.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev677517.app706265.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Checks the submenu entries that match the persisted modes. An unknown repeat mode checks the
     * off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = this.getRepeatMode();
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
     * Share text example: when the service has a track whose now-playing text is "Song", the text
     * is the listening_to string with "Song", followed by a space and the URL if the track is a
     * stream. Without a service track, the current list item is described instead. An empty result
     * falls back to the default colour's name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ColorResolver.getColorName(this, this.defaultColor))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            // The shuffle entries return false, so the superclass also sees them. The repeat
            // entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
        }

    }

    /**
     * Builds the context menu for one row. Each entry uses the row index as its item id and the
     * action as its group id, matching onContextItemSelected: 6 info, 1 ringtone (only with
     * telephony), 2 notification, 3 alarm, 4 share. A missing playlist or invalid index leaves the
     * menu empty. A null item keeps the other entries but uses a generic header and omits info.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * For example, title "Song", artist "A" and album "B" give "Song (A, B)"; a stream then adds a
     * space and its URL. Without a title, the URL alone is used, or "" if there is none. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details list artist, album and year in that order, skipping empty ones.
                // Example: album "B" and year "1999" without an artist give "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    text = details + ")";
                }

                // A stream's URL is appended only when the item has a title; an untitled item
                // already uses its URL alone.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. It is registered in
     * onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev677517.app706265.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the manager service. LOADED and EXPANDED take the manager's current
     * playlist, apply the persisted modes again, sync it into the service, show it and redraw the
     * indicators; LOADED also saves it and refreshes the seek bar. NOT_LOADED falls back to
     * expanding. EXPANDED and an ERROR_EXPANDING status hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean servicePlaylistMatches = true;
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced. It is false when there is no service or the
                // service holds a different list, and true when the service's list is the same or
                // missing. A true value therefore means the service is non-null below.
                if (Audio226035.this.audioService == null
                        || Audio226035.this.audioService.getPlaylist() != null && !Audio226035.this.audioService.getPlaylist().isSameList(Audio226035.this.playlist)) {
                    servicePlaylistMatches = false;
                }

                Playlist.RepeatMode repeatMode = Audio226035.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio226035.this.getShuffleMode();
                Playlist loaded = Audio226035_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio226035.this.playlist = loaded;
                    Audio226035.this.playlist.repeatMode = repeatMode;
                    Audio226035.this.playlist.shuffleMode = shuffleMode;
                    Audio226035.this.syncServicePlaylist(Audio226035.this.playlist);
                    Audio226035.this.setupPlaylistAdapter();
                    Audio226035.this.updateModeIndicators();
                    Audio226035.this.savePlaylist();
                    // Hands the new list over again after syncServicePlaylist and resets
                    // startIndex. This runs only when the service was already on the same list or
                    // had none.
                    if (servicePlaylistMatches) {
                        Audio226035.this.audioService.setPlaylist(Audio226035.this.playlist);
                        Audio226035.this.audioService.startIndex = 0;
                    }

                    Audio226035.this.updateSeekBar();
                    // A paused service playing the new list starts the blink, as
                    // onServiceConnected does.
                    if (Audio226035.this.audioService != null && Audio226035.this.isPlayingPlaylist()
                            && Audio226035.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio226035.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio226035.this.expandPlaylist();
            } else if ("com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio226035.this.audioService == null
                        || Audio226035.this.audioService.getPlaylist() != null && !Audio226035.this.audioService.getPlaylist().isSameList(Audio226035.this.playlist)) {
                    servicePlaylistMatches = false;
                }

                Playlist.RepeatMode repeatMode = Audio226035.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio226035.this.getShuffleMode();
                Playlist expanded = Audio226035_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio226035.this.playlist = expanded;
                    Audio226035.this.playlist.repeatMode = repeatMode;
                    Audio226035.this.playlist.shuffleMode = shuffleMode;
                    Audio226035.this.syncServicePlaylist(Audio226035.this.playlist);
                    Audio226035.this.setupPlaylistAdapter();
                    Audio226035.this.updateModeIndicators();
                    if (servicePlaylistMatches) {
                        Audio226035.this.audioService.setPlaylist(Audio226035.this.playlist);
                        Audio226035.this.audioService.startIndex = 0;
                    }
                }

                Audio226035.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev677517.app706265.Audio226035.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is no
                // PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio226035.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts only while the service plays this screen's list; broadcasts
     * for another list are ignored. A state change updates the buttons, seek bar, title and blink,
     * and then redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio226035.this.isPlayingPlaylist()) {
                if ("com.mivorio.dev677517.app706265.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (Audio226035.this.audioService != null) {
                                Audio226035.this.setTrackTitle(Audio226035.this.audioService.getNowPlayingText());
                            }

                            // Preparing shows the pause button, stops the blink and sets the
                            // position back to zero while the track loads.
                            Audio226035.this.updatePlayPauseButtons(true);
                            Audio226035.this.stopBlinking();
                            if (Audio226035.this.seekBar != null) {
                                Audio226035.this.seekBar.setProgress(0);
                            }

                            Audio226035.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and clears the title, unless the title already
                        // shows the no_track text.
                        case Stopped:
                            Audio226035.this.resetSeekBar();
                            Audio226035.this.updatePlayPauseButtons(false);
                            Audio226035.this.stopBlinking();
                            if (Audio226035.this.statusText != null && !Audio226035.this.statusText.equals(Audio226035.this.getString(R.string.no_track))) {
                                Audio226035.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio226035.this.updateSeekBar();
                            Audio226035.this.updatePlayPauseButtons(true);
                            Audio226035.this.stopBlinking();
                            break;
                        case Paused:
                            Audio226035.this.updatePlayPauseButtons(false);
                            Audio226035.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio226035.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev677517.app706265.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio226035.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev677517.app706265.extra.SEEK_POSITION", 0);
                        Audio226035.this.seekBar.setProgress(position);
                        Audio226035.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev677517.app706265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text becomes no_track. A non-empty text is blanked while
                    // the service is stopped and the title shows something other than no_track, so
                    // a stopped player keeps an empty title.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio226035.this.audioService != null && Audio226035.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio226035.this.statusText != null
                                && !Audio226035.this.statusText.equals(Audio226035.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio226035.this.getString(R.string.no_track);
                    }

                    Audio226035.this.setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev677517.app706265.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev677517.app706265.broadcast.ERROR".equals(action)) {
                    // An error text replaces the title; a missing message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio226035.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * through it on the background thread.
         */
        Audio226035 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Needs both a playlist and a bound cache service; otherwise it reports no change. The
            // two branches differ in whether player state can be checked.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepDownloads = CacheSettings.keepDownloads();
                boolean downloadQueued = CacheSettings.isAutoDownloadQueued();
                if (this.activity.audioService != null) {
                    // currentItem is AudioItem.empty() when the service plays another playlist, so
                    // no item here counts as current.
                    boolean playingThisPlaylist = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, returning the change flag
                    // gathered so far.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A downloaded flag survives only when downloads are kept and the
                                // file exists. Example: with keepDownloads false the flag is
                                // cleared even if the file is present, and with keepDownloads true
                                // but the file missing it is cleared too.
                                if (cacheItem.downloaded && !(keepDownloads && this.activity.isCachedFileAvailable(url))) {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // When automatic downloads are queued, items left QUEUED are sent
                                // to download again, skipping live and non-downloadable ones.
                                // Otherwise, a PLAYING or STREAMING mark on an item that is not
                                // the current track of this list is reset to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // While the service plays, the current track is marked STREAMING or
                            // PLAYING; while it is paused, PAUSED. A stopped service leaves the
                            // state as set above.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are reconciled.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.audioCacheService.hasItem(url) && this.activity.audioCacheService.getItem(url).downloaded
                                    && !(keepDownloads && this.activity.isCachedFileAvailable(url))) {
                                this.activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
