/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. onHandleIntent picks a branch by action: load reads
 * a file through Playlist.PlaylistFile and checks its age, expand builds a new playlist from four
 * string-array resources with Playlist.PlaylistBuilder, and save writes the shared playlist
 * through a PlaylistFile. The resulting playlist is kept in a static field that other code reads
 * and sets through static accessors. Each status change is also stored in private shared
 * preferences, so static checks can read it from any context. A cancel intent is caught in
 * onStartCommand on the main thread, where it sets a flag and cancels the live loader or builder.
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

public class Audio226026_PlaylistManager extends IntentService {
    /**
     * These four actions select the branch in onHandleIntent; an intent with any other action does
     * nothing there.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev677517.app706265.Audio226026.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev677517.app706265.Audio226026.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev677517.app706265.Audio226026.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev677517.app706265.Audio226026.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast carries CATEGORY_DEFAULT; the error and not-loaded broadcasts also carry the
     * status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev677517.app706265.Audio226026.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev677517.app706265.Audio226026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev677517.app706265.Audio226026.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev677517.app706265.Audio226026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev677517.app706265.Audio226026.PlaylistManager.broadcast.ERROR";
    /**
     * Ids of string-array resources read by the expand branch; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev677517.app706265.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev677517.app706265.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev677517.app706265.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev677517.app706265.PlaylistManager.extra.STATUS";
    /**
     * Load treats zero or a negative value as no age limit; without the extra the limit is
     * 24*60*60*1000 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev677517.app706265.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preferences file that holds the last status under the STATUS key, written by setStatus and
     * read by getStatus.
     */
    private static final String PREFS_STATE = "com.mivorio.dev677517.app706265.Audio226026.PlaylistManager";
    private static final String PREF_STATE_STATUS = "STATUS";
    /**
     * Static, so a playlist loaded by one service instance is still there for an expand or save
     * handled by a later instance.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; the
     * same value is mirrored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset here, so once set it affects every later intent
     * this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile of the current load or save, so the main thread can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio226026_PlaylistManager() {
        super("Audio226026_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, not an instance field, so callers without a reference to the
     * service can check it; gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences stateSettings = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
        if (stateSettings != null && stateSettings.contains(PREF_STATE_STATUS)) {
            status = PlaylistStatus.valueOf(stateSettings.getString(PREF_STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for LOADING or EXPANDING; any other stored status, UNKNOWN included, gives false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist without changing the stored status.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; otherwise a pending or running load is marked
        // CANCELLED so it stops.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before anything else, so a status query made during the load
                // sees it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty filename ends with ERROR_LOADING; the error broadcast then
                // has no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, so a cancel flag, a
                    // cancelled loader or a cancelled builder left from an earlier expand all give
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on success; the status stays FRESH
                            // as set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist and no cancellation: EXTRA_STATUS carries the reason
                        // loadPlaylist stored, such as STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot change which playlist
                // this expand works on.
                final Playlist currentPlaylist = Audio226026_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty filename; a null filename passes
                    // this test but savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel received before this point stops the expand before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder takes the current playlist's id and title, then its
                            // description, image URL, author and link, and tracks from the four
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // Each id must name a string-array resource; getStringArray throws
                                // Resources.NotFoundException otherwise.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled while building takes priority over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before sending, so receivers calling
                            // getCurrentPlaylist see the expanded one.
                            Audio226026_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save follows the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is shared at this moment; a null playlist ends with
                // ERROR_SAVING.
                savePlaylist(Audio226026_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a long
        // load or expand already running on the worker. The cancel intent is still passed to super
        // and queued, where its branch does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long lastModified = loader.timestamp;
                    final long age = now - lastModified;
                    // With the one-day default and a timestamp 90,000,000 ms old, age 90,000,000
                    // exceeds 86,400,000, so the status is STALE and null is returned. A timestamp
                    // in the future gives a negative age and is also STALE unless there is no
                    // limit.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                    	playlist = loader.toPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any earlier one, and onDestroy skips it while the status is
            // SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so another component calling getStatus sees the new value once
     * this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences stateSettings = getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
        if (stateSettings != null) {
            final SharedPreferences.Editor editor = stateSettings.edit();
            if (editor != null) {
                editor.putString(PREF_STATE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast takes the status from the field, so callers set the status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
