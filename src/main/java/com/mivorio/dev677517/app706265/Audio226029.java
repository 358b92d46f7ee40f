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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * A list of audio files and/or streams that can be played.
 */
public class Audio226029 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * These request types are also used as the permission request codes: requestStorageAndSet
     * passes its requestType to requestPermissions, and onRequestPermissionsResult switches on the
     * same values to choose the RingtoneManager type. Ringtone is 1, notification 2 and alarm 3,
     * so adding a type means updating both switches and getTypeName.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches it and then rechecks the permission itself, because that screen
     * reports no grant result.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Upper age of a saved playlist, passed to the playlist manager on load: 86,400,000 ms is 24
     * hours. onCreate passes 0 instead while track info is showing or being fetched, and onRestart
     * passes this value when the manager reports a saved list.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. Showing
     * DIALOG_PROGRESS is what starts a track info load, because onPrepareDialog launches the
     * loader for pendingTrackInfoItem.
     */
    static final int DIALOG_PROGRESS = 3;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is available
     * before offering parent navigation.
     */
    private static ThemeHelper parentNavigation =
            new ThemeHelper();

    /**
     * Set by cacheConnection when the cache service binds and left null until then; the
     * context-menu download and delete actions fall back to sending intents to AudioCacheService
     * while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    /**
     * Reference to the bound playback service, set in playbackConnection.onServiceConnected and
     * cleared in onDestroy. Most methods check it for null, because clicks and broadcasts can
     * arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * The list shown in the RecyclerView. It is replaced by the service's copy when both describe
     * the same list, and by the manager's list when a load or expansion finishes, so code should
     * not hold on to an earlier reference.
     */
    protected Playlist playlist;
    /**
     * Remembers a ringtone, notification or alarm request across the rationale dialog, the system
     * permission prompt and the write-settings screen; -1 in both fields means nothing is pending.
     * Every outcome path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * -1 means not yet resolved; onCreate resolves it once through ColorResolver. Its color name
     * is the fallback share text when no track text can be built.
     */
    int primaryColor = -1;
    private int toolbarColor;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Starting colors that applyThemeColors overwrites from the toolbar theme or the swatch color.
     * themeColor marks active controls, and iconColor marks inactive shuffle and repeat states.
     */
    private int themeColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * callback runs. onStart binds only when both are false, and onStop unbinds when either is
     * true, so a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu; onTrackContextMenu adds an entry only when its switch
     * is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each receiver is non-null only between onStart and onStop; onStart creates and registers one
     * only when the field is null, and onStop unregisters it and clears the field so the next
     * onStart registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background sync of cache states; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Used to post dialog changes so they run after the current callback returns rather than
     * inside it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    private static boolean firstRun = true;
    /**
     * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows; showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they are saved and restored across
     * recreation so a shown dialog survives rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched, and the task fetching it. The item is saved as a
     * parcelable so a recreated activity knows a load was pending; the task is cancelled when the
     * progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoLoader;

    /** A finished load is no longer pending. */
    void clearTrackInfo() {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
    }

    /** New info opens at the top; the views are filled by onPrepareDialog. */
    void fillTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * removeDialog drops the managed dialog rather than just hiding it, so it is not restored
     * after recreation and onCreateDialog builds a new one next time.
     */
    void dismissTrackInfoProgress() {
        removeDialog(DIALOG_PROGRESS);
    }
    /**
     * The URL of a stream whose info fetch failed, compared by isNewUrl to skip fetching it again.
     * It is volatile so a value written from another thread is seen here, and it is saved under
     * the key "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a list the playlist manager must load or expand; it
     * gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection starts playback at track 0; onCreate
     * clears it.
     */
    private boolean pendingPlaylistSync;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only while the menu keeps the refresh entry. refreshAnimating records
     * a spinner request made before that item existed, so onCreateOptionsMenu can start it later;
     * needRefreshAction decides whether the entry is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; its OK button and cancel clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Returns the title of the activity for logging purposes.
     * @return The title of the activity for logging purposes.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio226029_activity_title);
    }

    /**
     * Returns the type of the activity for logging purposes.
     * @return The type of the activity for logging purposes.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the shared helper reports the "material" theme as
        // available.
        return parentNavigation.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private String buildNowPlayingText(AudioItem item) {
        // The title comes first, then the non-empty parts of artist, album and year in
        // parentheses, joined by commas. Title "Song", artist "Band", no album and year "1999"
        // give "Song (Band, 1999)". Streams also get the URI after a space, and without a title
        // only the URI is used. A non-empty result goes through the listening_to format string.
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                status = title;
                if (haveArtist || haveAlbum || haveYear) {
                    status += " (";
                    if (haveArtist) {
                        status += artist;
                        if (haveAlbum) status += ", " + album;
                        if (haveYear) status += ", " + year;
                    } else if (haveAlbum) {
                        status += album;
                        if (haveYear) status += ", " + year;
                    } else if (haveYear) {
                        status += year;
                    }
                    status += ")";
                }
                if (item.isStream()) {
                    if (status.length() > 0) status += " ";
                    status += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    status = item.url;
                }
            }
        }
        // An empty result stays empty instead of being run through the format string, so callers
        // can test its length and pick fallback text; the share action then uses the color name
        // instead.
        return status.length() == 0 ? "" : getString(R.string.listening_to, status);
    }

    /**
     * Makes sure external storage can be written, then sets the sound.
     * @param requestType The type.
     * @param itemIndex The item index.
     */
    private void requestStorageAndSet(final int requestType, final int itemIndex) {
        // The request is stored before any dialog opens, because the rationale dialog's listener
        // and onRequestPermissionsResult read these fields, not this method's parameters.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the user first sees an explanation; OK then asks the system
            // with pendingRequestType as the request code, and any other button or cancel clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {
                            /**
                             * This method will be invoked when one of the dialog buttons is
                             * clicked.
                             *
                             * @param dialog The dialog that received the click.
                             * @param which The button that was clicked.
                             */
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio226029.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                    // The default label falls through to the negative case, so any
                                    // button other than OK discards the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            /**
                             * The dialog was canceled.
                             */
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        confirmListener, cancelListener);
            } else {
                // First-time request: the answer comes back through onRequestPermissionsResult
                // with requestType as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Storage is already writable, so the sound is set at once: PERMISSION_REQUEST_ALARM
            // (3), for example, maps to RingtoneManager.TYPE_ALARM. Unknown types do nothing, and
            // the pending request is cleared either way.
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMilliSecs. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(final long maxAgeMilliSecs) {
        final Intent playlistIntent = new Intent(
                "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.action.LOAD",
                null,
                this,
                Audio226029_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME",
                "Audio226029_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(playlistIntent);
    }


    /**
     * Displays a confirm dialog.
     * @param message The message to display.
     * @param confirmListener The listener to handle the confirmation.
     * @param cancelListener The listener to handle the cancel.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener confirmListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share confirmListener, which tells them apart by the which argument;
        // dismissing with back or a touch outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Handler for click on a list item.
     *
     * @param position The position clicked, or -1 if none.
     */
    @Override
    public void onTrackClick(final int position) {
        // A negative position, such as -1 for no item, is ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }
    /**
     * Applies the mode to the local list and to the service's list so both orders agree. The
     * service's list is shuffled on its own only when the local list is missing or holds different
     * tracks. The choice is stored under PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) || !svcPlaylist.hasSameTracks(playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Redraw the rows, since shuffling can change their order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.
                        putString("PLAYLIST_MODE",
                                shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so a mode change from the options menu shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * @param shuffleMode The new shuffle mode.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only recolors the current drawable with themeColor; SEQUENTIAL resets the plain
        // shuffle drawable and tints it with iconColor. The view is looked up on each call, so a
        // missing view is skipped.
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().
                                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the service first, then the local list, the icon and the REPEAT_MODE preference read by
     * getRepeatMode; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * @param repeatMode The repeat mode.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one drawable while ALL_TRACKS and OFF use the plain repeat
        // drawable. Both repeating modes are tinted with themeColor, and OFF with the dimmer
        // iconColor.
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().
                                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the shuffle and repeat icons from the saved modes.
     */
    private void updateControlsForPlaylist() {
        // Both modes are read from preferences first, so the icons match what was last stored.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Updates the image on the play or pause button.
     * @param isPlaying If song is playing or paused
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Play shows unless audio is playing from this activity's own list. If the service plays
        // another list, isPlaying is true but this list is not current, so play stays visible.
        // Exactly one of the two buttons is visible after the call.
        boolean showPlay;
        showPlay = !isPlaying || !isCurrentPlaylistPlaying();
        // The buttons are looked up lazily because this can run before onCreate finishes wiring
        // them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return True if the given file exists in the audio cache.
     */
    private boolean isCached(final String url) {
        // A URL counts as cached only when the file at the path the cache service maps it to
        // exists; it is false with no cache service or an empty URL.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    private boolean isNewUrl(final String url) {
        // Any non-null value that differs from lastBadUrl counts as new; null never does.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Requests the WRITE_SETTINGS permission.
     * @param requestType The type.
     * @param itemIndex The item index.
     */
    private void requestWriteSettings(final int requestType, final int itemIndex) {
        // The pending request is stored first; OK opens the system write-settings page for this
        // package, and its return lands in onActivityResult under
        // PERMISSION_REQUEST_WRITE_SETTINGS, which rechecks canWriteSettings and, on success,
        // continues with requestStorageAndSet.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        final DialogInterface.OnClickListener confirmListener =
                new DialogInterface.OnClickListener() {
                    /**
                     * This method will be invoked when one of the dialog buttons is
                     * clicked.
                     *
                     * @param dialog The dialog that received the click.
                     * @param which The button that was clicked.
                     */
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev677517.app706265"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    /**
                     * The dialog was canceled.
                     */
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                confirmListener, cancelListener);
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // The builder is published as the manager's current playlist before the service starts,
        // carrying the stored shuffle and repeat modes and this class name. The intent names the
        // resource arrays to expand and asks for a save afterwards. The spinner started here is
        // stopped by the PLAYLIST_EXPANDED or ERROR broadcast.
        final Intent playlistIntent = new Intent(
                "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio226029_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        // Same storage key as the resource-built list in onCreate.
        builder.storageKey = "Audio226029/playlist_706265_677517_226029";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio226029_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio226029_track_files);
        playlistIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio226029_track_titles);
        playlistIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio226029_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio226029_track_types);
        playlistIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME",
                "Audio226029_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only given the new list, so the RecyclerView keeps its
     * adapter across loads and expansions.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio226029);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position that saveListPosition stored under "listIndex"; 0 is
            // used if nothing was stored.
            SharedPreferences savedData = getPreferences(MODE_PRIVATE);
            if (savedData != null) {
                int listIndex = savedData.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // && binds tighter than ||, so the condition reads stopped OR (paused AND on another
            // list). A service paused on this same list is left alone; a stopped service plays
            // track 0. The flag is cleared once checked.
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * @return RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins whenever preferences exist; with nothing stored it defaults to OFF.
        // The stored string must be a RepeatMode constant name, as setRepeatMode writes it. The
        // fallback to the playlist or service only runs when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                        getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored PLAYLIST_MODE name, SEQUENTIAL when absent, and the
     * playlist or service value only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev677517.app706265.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row; RecyclerView.NO_POSITION, as for an empty list, becomes
     * 0. With a playlist, its playback state name and current index are saved alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences savedData = getPreferences(MODE_PRIVATE);
            if (savedData != null) {
                SharedPreferences.Editor editor = savedData.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles request permission results.
     *
     * @param requestCode The request code.
     * @param permissions The permissions.
     * @param grantResults The grant results.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // The request code is the request type, and the item index comes from pendingItemIndex
        // because the result arrives long after the request. An empty grantResults array, as when
        // the prompt is interrupted, counts as refused.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including refusals and codes handled by the superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Handles the result from a startActivityForResult() call.
     *
     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param data The result data.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        // Only the write-settings screen is handled here; every other code goes straight to the
        // superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                // There's no callback, so see if it was granted.
                if (canWriteSettings()) {
                    // Both pending values must still be set, since a cancelled dialog or earlier
                    // result resets them to -1.
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        requestStorageAndSet(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        // Play hands the local list to the service and starts it at the list's current index, or 0
        // without a list. Pause and stop only send the matching service action. Prev and next go
        // to the service when it plays this list; otherwise they only move the local cursor and
        // redraw.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev677517.app706265.extra.TRACK_INDEX",
                            currentTrack);
                    playIntent.putExtra("com.mivorio.dev677517.app706265.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying is true only with a non-null audioService, which makes
                // its use in this branch safe from null.
                if (isCurrentPlaylistPlaying()) {
                    final Intent skipIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent skipIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle =
                        getShuffleMode();
                // Toggles between the two shuffle modes with a confirming toast.
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeat) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id carries the track position and the group id the action, as
        // onTrackContextMenu adds them: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // Groups 11 to 19 map to cache and playback actions, and any unknown group or NO_POSITION
        // goes to the superclass.
        boolean result = true;
        int track = item.getItemId();
        if (track != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    // The write-settings permission is checked first; without it
                    // requestWriteSettings runs, and after a grant onActivityResult continues with
                    // requestStorageAndSet, which checks storage and finally calls setRingtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(PERMISSION_REQUEST_RINGTONE, track);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, track);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(PERMISSION_REQUEST_NOTIFICATION, track);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, track);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(PERMISSION_REQUEST_ALARM, track);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM, track);
                        }
                    }
                    break;
                }
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem =
                                    playlist.getItem(track);
                            if (shareItem != null) {
                                String media = buildNowPlayingText(shareItem);
                                // When the item yields no text, the share falls back to
                                // listening_to with the color name.
                                if (media.length() == 0) {
                                    media = getString(R.string.listening_to,
                                            ColorResolver.getColorName(this, primaryColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, media);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: {
                    if (playlist != null) {
                        AudioItem infoItem =
                                playlist.getItem(track);
                        if (infoItem != null) {
                            // The item is stashed and the progress dialog shown; onPrepareDialog
                            // then starts the loader for it.
                            pendingTrackInfoItem = infoItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                // Downloads a non-live, downloadable item with autoplay on, directly through the
                // bound cache service or, while it is unbound, through a DOWNLOAD intent with
                // AUTOPLAY true. Group 12 is the same with autoplay off.
                case 11: {
                    if (playlist != null) {
                        AudioItem downloadItem =
                                playlist.getItem(track);
                        if (downloadItem != null && downloadItem.isDownloadable()) {
                            if (!downloadItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.
                                            download(downloadItem.url, false, true);
                                } else {
                                    final Intent cacheIntent = new Intent(
                                            "com.mivorio.dev677517.app706265.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI",
                                            downloadItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem downloadItem =
                                playlist.getItem(track);
                        if (downloadItem != null && downloadItem.isDownloadable()) {
                            if (!downloadItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.
                                            download(downloadItem.url, false, false);
                                } else {
                                    final Intent cacheIntent = new Intent(
                                            "com.mivorio.dev677517.app706265.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI",
                                            downloadItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem downloadItem =
                                playlist.getItem(track);
                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.url);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(track);
                    break;
                }
                case 15: {
                    playTrackAt(track);
                    break;
                }
                // Pause acts only when the service is on this list and the chosen track is its
                // current one; autoStart is turned off first.
                case 16: {
                    // Pause if the item is the current track.
                    boolean isCurrent = false;
                    if (audioService != null && playlist != null) {
                        isCurrent = playlist.isSameList(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(track);
                        }
                    }
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent playIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }
                // Stop follows the same current-track test as pause.
                case 17: {
                    // Stop if the item is the current track.
                    boolean isCurrent = false;
                    if (audioService != null && playlist != null) {
                        isCurrent = playlist.isSameList(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(track);
                        }
                    }
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // For the current track, seeks the service to 0 and resets the cached progress;
                // for any other track, only the cached progress is reset when the cache service is
                // bound. Rows are redrawn when something was reset.
                case 18: {
                    // Rewind the item, seeking to the start if it is the current track.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameList(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(track);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(track), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(track), 0);
                        }
                        if (isCurrent || cacheService != null) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the item's cached copy, directly or with a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem cachedItem =
                                playlist.getItem(track);
                        if (cachedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(cachedItem.url);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev677517.app706265.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI",
                                        cachedItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio226029_activity_title);
        // The controls come from a ViewStub; NO_ID lets the inflated layout keep its own id, and
        // the stub is hidden if inflation returns nothing.
        ViewStub controlsStub =
                findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at -1, so an already resolved color is kept.
        if (primaryColor == -1) {
            primaryColor = ColorResolver.resolve(this);
        }
        boolean gettingTrackInfo;
        // Restores the track info state; gettingTrackInfo is true when a load was pending or the
        // dialog was showing, which later makes a playlist load pass a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.
                    getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.
                    getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating =
                    (savedInstanceState.
                            getBoolean("StartProgressWhenActionReady"));
            needRefreshAction = (savedInstanceState.
                    getBoolean("NeedRefreshAction"));
            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // Cleared on every creation, so playback only starts automatically after something sets it
        // again.
        pendingPlaylistSync = false;
        // When the manager is idle, an expandable list is loaded from its saved copy, with results
        // arriving by broadcast, while a fixed list is built from the resource arrays and shown at
        // once. When the manager is busy loading or expanding, only the flags are derived on a
        // fresh start, and the spinner runs if it is expanding.
        if (!Audio226029_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio226029_track_types,
                    R.array.Audio226029_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs = (showingTrackInfo ||
                        gettingTrackInfo) ? 0L : MAX_PLAYLIST_AGE_MILLISECS;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Build and display
                final Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio226029/playlist_706265_677517_226029";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio226029_track_files,
                        R.array.Audio226029_track_titles,
                        R.array.Audio226029_track_descriptions,
                        R.array.Audio226029_track_types);
                resourceBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets needRefreshAction and playlistExpandable to the same
                // result.
                needRefreshAction =
                       playlistExpandable = Playlist.isExpandable(
                            this,
                            R.array.Audio226029_track_types,
                            R.array.Audio226029_track_files);
            }
            if (Audio226029_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this,
                findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position. The OK button and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            /**
                             * The dialog was canceled.
                             */
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels a running loader, forgets the pending item and
                // removes the dialog so it is not restored; without a loader, cancelling does none
                // of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /**
                     * The dialog was canceled.
                     */
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Creates the menu items.
     *
     * @param menu The menu to add items to.
     * @return True.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Share is forced into the action bar with its own icon, or removed when sharing is off.
        // The refresh entry is kept only when needRefreshAction is set, and a spinner requested
        // earlier is started now that the item exists.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A menu item has been selected.
     *
     * @param item The selected item.
     * @return True if we handled it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Refresh saves the scroll position, then expands. Share builds text from the service when
        // it has a track, skipping the no_track placeholder and appending a stream URL, else from
        // the local current item, else from the color name. The shuffle cases leave result false,
        // so the superclass also sees them.
        int itemId = item.getItemId();
        boolean result = false;
        switch (itemId) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
            }
            case R.id.share: {
                String share = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (share.length() > 0) share += " ";
                        share += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to,
                            ColorResolver.getColorName(this, primaryColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices act only with a playlist; otherwise the item goes on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Performs cleanup when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // The loader is cancelled so it cannot post into a destroyed activity, and the service
        // reference is dropped.
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The time label may still be blinking from a pause.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onPause() {
        // The scroll position is saved at each pause so refreshList can restore it when the list
        // is built again.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills in a dialog before it is shown.
     * @param id The dialog ID.
     * @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // For the info dialog, each section is shown with its heading and line when its text is
        // non-empty and hidden otherwise; the title falls back to track_has_no_title. For the
        // progress dialog, the loader for pendingTrackInfoItem is started here.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after layout; trackInfoScrollY is 0
                            // for new info and the saved value after recreation.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live streams are fetched over HTTP unless their URL equals lastBadUrl. Assets are
            // opened by file descriptor and other files read by FileTrackInfoTask. The listeners
            // report back, and showTrackInfoDialog swaps the dialogs.
            final AudioItem infoItem = pendingTrackInfoItem;
            if (infoItem != null) {
                if (infoItem.source.isLive()) {
                    // A live stream whose URI equals lastBadUrl is not fetched again; the dialog
                    // opens with empty stream info at once.
                    if (isNewUrl(infoItem.url)) {
                        pendingTrackInfoItem = infoItem;
                        ResolveListener streamListener = new Audio226029_TrackInfoResolveListener(this, infoItem);
                        HttpTrackInfoLoader httpLoader = new HttpTrackInfoLoader(streamListener);
                        trackInfoLoader = httpLoader;
                        httpLoader.execute(new String[]{infoItem.url});
                    } else {
                        showTrackInfoDialog(infoItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = infoItem;
                    TrackInfoListener fileListener = new Audio226029_TrackInfoLoadedListener(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoLoader = assetTask;
                        try {
                            String fileName = infoItem.url;
                            // A non-empty playlist folder is prefixed to the asset name: folder
                            // "audio" and URL "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // An asset that cannot be opened still gets an info dialog, built from
                            // the item alone with empty stream info; the swap is posted so it runs
                            // after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showTrackInfo(infoItem,
                                                ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(fileListener);
                        trackInfoLoader = fileTask;
                        fileTask.execute(new String[]{infoItem.url});
                    }
                }
            } else if (handler != null) {
                // With no pending item, as after recreation when nothing was loading, the progress
                // dialog is removed again on the next handler turn.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }


    /**
     * Without stream info (null or the value ShoutcastInfo.empty() returns, compared by reference)
     * the title is the item's and the stream section is empty. Otherwise a song title is appended
     * after a blank line, so item "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
     * Online status, listeners, peak, maximum and bitrate fill trackInfoShoutcast one per line.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            if (shoutcast.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + shoutcast.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (shoutcast.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + eol +
                    getString(R.string.metadata_current_listeners,
                            shoutcast.currentListeners, shoutcast.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners,
                            shoutcast.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners,
                            shoutcast.maxListeners) + eol +
                    getString(R.string.metadata_bitrate,
                            shoutcast.bitrate);
        }
        // Artist, album and year are set empty, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     */
    void showTrackInfoDialog(final AudioItem item,
                                     final ShoutcastInfo shoutcast) {
        // The pending state is cleared at once, while the dialog swap is posted to the handler so
        // it runs after this call returns.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    showTrackInfo(item, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Sync the menu items with the playlist state.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                MenuItem item = shuffleMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                    case OFF:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed. After EXPANDED the list is expanded again, after
        // SAVED the saved copy is loaded with the full max age, and any other status leaves the
        // list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio226029_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Keys must match those read in onCreate. The pending item is saved only when present, so
        // a restore without it reads null, and the scroll position is taken from the live dialog
        // view while it is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private ServiceConnection playbackConnection =
            new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            // The binder exposes the service through serviceRef. If the service already holds this
            // list, its copy replaces the local one so track state shows; if it holds nothing, it
            // receives the local list; a different non-empty list is left alone. A pending sync
            // then plays track 0.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Update the UI with our current state.
            updatePlayerControls();
            // A paused service makes the time label blink at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameList(svcPlaylist)) {
                        // Use the service's copy so the track state is shown.
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }
            // Icons are refreshed after the list may have been swapped for the service's copy.
            updateControlsForPlaylist();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // Once bound, the cache service is asked to load this activity's cache data file.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio226029_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    protected void onStart() {
        // Binding is issued only when neither bound nor binding; the intent's START action and
        // PLAYER_TYPE 0 go to AudioService. Each receiver is registered only when its field is
        // null, and all are unregistered in onStop.
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent(
                    "com.mivorio.dev677517.app706265.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev677517.app706265.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.mivorio.dev677517.app706265.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev677517.app706265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev677517.app706265.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev677517.app706265.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev677517.app706265.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev677517.app706265.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        // An expandable list is saved unless the manager is already saving or expanding. The
        // cached seek bar and title views are dropped so later calls look them up again, and the
        // spinner is stopped.
        super.onStop();
        if (playlistExpandable && !Audio226029_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int bodyColor, final int primaryColor) {
        // A bodyColor of -1 leaves the controls' background unchanged; the primary color is always
        // passed on to applyThemeColors.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Colors the player controls.
     * @param primaryColor The new primary color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(final int primaryColor) {
        // themeColor comes from the argument, or from the toolbar theme's text color when it is
        // -1. iconColor starts equal to it and becomes the theme's secondary text color when a
        // toolbar theme resolves. Main controls and time labels take themeColor, and shuffle and
        // repeat take iconColor until their update methods highlight an active mode.
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = primaryColor;
        }
        iconColor = themeColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        ImageView playIcon =
                findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(themeColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the activity view.
     */
    @Override
    protected void setContentView() {
        // The audio_main layout supplies the views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }


    /**
     * Empty or null messages are ignored; otherwise the shared toast is retargeted and shown.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ------------------------- Audio controls -----------------------------

    // UI elements.
    private ImageButton playButton;
    /**
     * Views are looked up lazily by their setters; onStop and playTrackAt clear trackTitleView so
     * it is found and filled again. statusText holds the last title set and is saved across
     * recreation.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;

    /**
     * Each tick flips the current-time label between visible and invisible. It is started while
     * paused and stopped on play or stop, and stopBlinking forces the label visible.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (showBlink) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                showBlink = !showBlink;
            }
        }
    });


    /**
     * Visibility to apply on the next blink tick; toggled after each tick.
     */
    private boolean showBlink = false;

    /**
     * Starts blinking the current time, as while paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopBlinking() {
        // The timer is stopped only once the time view has been found, and the label is then left
        // visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and the current time back to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Updates the UI elements on the main screen.
     */
    private void updatePlayerControls() {
        // The seek bar is enabled only while the service plays this list. A position or duration
        // of -1 is shown as "0:00". While audio plays, progressUpdater is scheduled after 1000 ms.
        // The title is set here only when trackTitleView is null, as after onStop or playTrackAt.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime(
                                "0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime(
                                "0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only when it plays this list, and the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress,
                                                  final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Just draw the text if it's not the current
                                // playlist.
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Hands a playlist from the playlist manager to the service, keeping the
     * service's current track where the service is playing this list.
     * @param newPlaylist The new playlist.
     */
    private void setPlaylistFromManager(final Playlist newPlaylist) {
        // With no list in the service, the new list is handed over directly. When the service's
        // list is a different object, the new list must describe the same list or nothing happens.
        // Its current track is then the service's index if that still matches the service's item,
        // else the item's position, else its URL's. For example, index 3 holding another item,
        // with the playing item at 5 in the new list, gives 5.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepareCompare();
                if (!svcPlaylist.isSameObject(playlist)) {
                    if (!svcPlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int lastTrack = svcPlaylist.getCurrentIndex();
                    if (lastTrack == -1 ||
                            !AudioItem.isSameTrack(svcPlaylist.getItem(lastTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            lastTrack =
                                    newPlaylist.indexOf(svcItem);
                            if (lastTrack == -1) {
                                lastTrack = newPlaylist.
                                        indexOfUrl(svcItem.url);
                            }
                        } else {
                            lastTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(lastTrack)) {
                        newPlaylist.setCurrentIndex(lastTrack);
                    }
                }
                // The new list takes the service's playback state so rows show play or pause
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Plays the track at the specified index. Handles null items.
     * @param index The track index.
     */
    private void playTrackAt(final int index) {
        // The local index moves even when nothing plays. Playback starts only when the adapter has
        // an item at that index and the service is bound. If the connection has dropped, the same
        // play intent is reused to bind again; otherwise the controls are refreshed at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev677517.app706265.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so updatePlayerControls sets the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops on its own once it
     * is not; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Schedules a save of the playlist.
     */
    private void savePlaylist() {
        // The list is published to the manager's static slot before the SAVE intent is sent, since
        // the intent carries only the file name.
        final Intent saveIntent = new Intent(
                "com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.action.SAVE",
                null,
                this,
                Audio226029_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME",
                "Audio226029_playlist.json");
        Audio226029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is missing, so saved state and the stop
        // handling still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * @return True if our playlist is the one the service is using.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds this same list, whether or not audio is currently playing.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Receives service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this activity's list. STATE must carry a
         * PlaybackState constant name. Playing and Preparing show pause and stop the blink, Paused
         * shows play and blinks, and Stopped resets the seek bar and clears the title unless it is
         * the no_track placeholder.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev677517.app706265.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.
                            getStringExtra("com.mivorio.dev677517.app706265.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the current-track marker follows
                    // it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev677517.app706265.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.
                                getIntExtra("com.mivorio.dev677517.app706265.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev677517.app706265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. When the service has stopped and the shown
                    // title is not the placeholder, the title is blanked instead.
                    String title = intent.getStringExtra(
                            "com.mivorio.dev677517.app706265.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev677517.app706265.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev677517.app706265.broadcast.ERROR".equals(action)) {
                    String message = intent.
                            getStringExtra("com.mivorio.dev677517.app706265.extra.ERROR_MESSAGE");
                    // An error message replaces the title when present.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev677517.app706265.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // inSession is computed before the playlist field is replaced, so it compares the
            // service's list with the old one. The stored repeat and shuffle modes override those
            // of the loaded list. The list is then handed to the service, shown, saved again, and
            // handed over once more when the service was on the old list.
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Hand the loaded playlist to the service if it has none or
                // is already using this one.
                boolean inSession = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameList(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist incomingPlaylist =
                        Audio226029_PlaylistManager.
                                getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshList();
                    updateControlsForPlaylist();
                    savePlaylist();
                    if (inSession) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved, so expand the playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion is handled like a load but without saving here, since the expand
                // request already asked the manager to save; the spinner stops whether or not a
                // list arrived.
                boolean inSession = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist incomingPlaylist =
                        Audio226029_PlaylistManager.
                                getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshList();
                    updateControlsForPlaylist();
                    if (inSession) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev677517.app706265.Audio226029.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS must carry a PlaylistStatus constant name; only ERROR_EXPANDING stops the
                // spinner.
                String status = intent.
                        getStringExtra("com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Receives cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }


    /**
     * Checks run in order: storage mounted, playlist present, index valid, item present, not a
     * live stream, and for ringtones a phone radio. The first failure shows a toast naming the
     * sound type; otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(final int position, final int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onTrackContextMenu(final ContextMenu menu, final int position) {
        // Group ids encode the action and item ids the position, which onContextItemSelected
        // decodes. Track info is offered only for a non-null item, and the ringtone entry also
        // needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Without the menu item the request is only remembered in refreshAnimating, and
     * onCreateOptionsMenu replays it; onSaveInstanceState keeps it across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }


    /**
     * The flag is cleared even without a menu item, which also cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }
    /**
     * Returns the display name of a sound type.
     *
     * @param type The RingtoneManager type.
     * @return The name for the specified type.
     */
    private String getTypeName(final int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    private boolean canWriteSettings() {
        // Before API 23 the permission to change system settings is granted at install, so true is
        // returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Syncs the cache state of the playlist items with the cache service
     * and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The parent activity.
         */
        Audio226029 activity;

        /**
         * @param objects Unused.
         * @return True if any cache state changed.
         */
        @Override
        protected Object doInBackground(final Object[] objects) {
            // Runs on a background thread and reads the activity's fields directly, so activity
            // must be set before execute. With a service, each cached item is checked: a
            // downloaded item whose file is gone or whose caching is off is unmarked, a queued
            // item is downloaded when queued starts are on, and a stale PLAYING or STREAMING state
            // becomes STOPPED. The loop ends early on cancel.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.keepDownloads();
                boolean startQueued = CacheSettings.isAutoDownloadQueued();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameList(
                            activity.audioService.getPlaylist());
                    // When the service is on another list, items are compared with
                    // AudioItem.empty(), and isCurrent false also keeps the current-track branch
                    // below from running.
                    AudioItem currentItem = (isCurrent) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listEnd = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < listEnd && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isItemCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(url);
                                // Is the file missing from the cache?
                                if (cacheItem.downloaded
                                        && !(cacheEnabled && activity.isCached(url))) {
                                    activity.cacheService.
                                            setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (startQueued &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.
                                                download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isItemCurrent)) {
                                    activity.cacheService.
                                            setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set from the service on every pass and
                            // counts as a change even when it already matched, so a playing list
                            // always triggers a redraw.
                            if (isCurrent && isItemCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.
                                                setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.
                                                setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.
                                            setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the missing-file check runs.
                    int listEnd = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < listEnd && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.isCached(url))) {
                                activity.cacheService.
                                        setDownloaded(url, false);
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

        /**
         * Refreshes the list if any cache state changed.
         * @param changed True if any cache state changed.
         */
        @Override
        protected void onPostExecute(final Object changed) {
            // The result is the boxed boolean from doInBackground; rows are redrawn only when
            // something changed and the task was not cancelled.
            if (!isCancelled() &&
                    (Boolean) changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }
}
