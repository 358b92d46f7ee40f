/*
 * Exercises page 226026: its list and player controls; track info for a download, a station and a
 * reloaded saved list; the two-step permission flow of set-as-sound; share; refresh without a
 * server; and recreation while a load is still running. answerSettings and answerStorage play the
 * user's side of the page's settings question and storage request, and they are called in that
 * order because the page asks for the settings permission first. info reads a field of the newest
 * dialog, so it must follow the menu action that shows the track-info dialog.
 */
package com.mivorio.dev677517.app706265;

import static com.mivorio.dev677517.app706265.PageHarness.text;
import static com.mivorio.dev677517.app706265.PageHarness.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Page 226026 as the home screen opens it, with the app's services and this machine's server. */
@RunWith(RobolectricTestRunner.class)
public class Audio226026Test {
    /**
     * Tests append a file name to this base so that tags keyed by URL and the expected shared text
     * both match the page's tracks.
     */
    static final String SERVER = "http://localhost:8777/Audio226026/";
    PageHarness h;
    /**
     * stateIsKeptAcrossRecreation reassigns it to the recreated page, so later steps must read
     * this field.
     */
    Audio226026 page;

    @Before
    public void open() throws Exception {
        h = new PageHarness();
        page = h.open("Forest Sounds");
    }

    @After
    public void close() {
        h.close();
    }

    static String info(int id) {
        // Reads from the latest dialog, so the caller must have just shown the track-info dialog.
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), id);
    }

    /** Confirms the page's question; the user then sets "modify system settings" to mode and comes back. */
    void answerSettings(int mode) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pending work runs before the next started activity is looked up, so the settings request
        // that the positive button leads to has been recorded.
        h.runServices();
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is set before the result is delivered, so the page sees the user's choice when
        // it checks again on return.
        h.writeSettings(mode);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** Answers the page's storage permission request. */
    void answerStorage(int result) {
        ShadowActivity.PermissionsRequest ask = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        // The request code is handed back unchanged, so the page can match this answer to its own
        // request.
        page.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {result});
        h.runServices();
    }

    String shared() {
        // Each call consumes the next started activity, so every share must be read once, in
        // order.
        return shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsTheTracksAndATapPlaysTheStation() throws Exception {
        assertEquals(6, h.list().getAdapter().getItemCount());
        assertEquals("Forest", text(h.list().getChildAt(0), R.id.row_title));
        assertEquals("Night Radio", text(h.list().getChildAt(4), R.id.row_title));
        // Row 2, the station, must play, show its name and be activated in the list.
        h.tapRow(2);
        assertEquals(AudioService.PlaybackState.Playing, h.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals("Forest Radio", h.title());
        assertTrue(h.list().findViewHolderForAdapterPosition(2).itemView.isActivated());
        h.screenshot("target/Audio226026.png");
    }

    @Test
    public void controlsPlayPauseSkipAndCycleTheModes() {
        h.tapRow(0);
        h.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, h.audioService.getPlaybackState());
        h.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, h.audioService.getPlaybackState());
        h.click(R.id.next);
        assertEquals("River", h.audioService.getCurrentItem().title);
        h.click(R.id.prev);
        assertEquals("Forest", h.title());
        h.click(R.id.indicator_repeat);
        // Two presses of repeat must give ALL_TRACKS, and the toast must name that final mode.
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audioService.getRepeatMode());
        h.tapRow(1);
        h.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audioService.getShuffleMode());
        h.assertRowsShowTheServicesList();
        h.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, h.audioService.getPlaybackState());
        // After stop the player bar reads "No track".
        assertEquals("No track", h.title());
    }

    @Test
    public void trackInfoShowsADownloadsTags() {
        // A server track's tags are keyed by its full URL, SERVER plus the file name. Only the
        // album is set, so the artist line must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(SERVER + "bells.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chapel");
        h.contextMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Bells", info(R.id.title_text));
        assertEquals("Chapel", info(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoShowsAStationsStatus() {
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Forest Radio\n\nEvening Song", info(R.id.title_text));
        // The status text is checked in full: online state, current and unique listeners, peak,
        // max and bitrate, one per line.
        assertEquals("Station is online\nListeners: 3 (7 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
    }

    @Test
    public void aStationWithoutStatusPageIsNotAskedAgain() {
        h.statusPage = false;
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Forest Radio", info(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // The status page is back for the second request, yet that dialog still shows no song, so
        // the earlier failure is remembered for the station rather than retried.
        h.statusPage = true;
        page.removeDialog(2); // Android prepares a dialog at each showing, Robolectric only when it makes one
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Forest Radio", info(R.id.title_text));
    }

    @Test
    public void onReturnThePageReloadsItsSavedListAndAMissingAssetShowsItsEntry() throws Exception {
        // With the page stopped, a one-track list is saved as the page's playlist file. Restarting
        // and resuming must load it in place of the six server tracks.
        h.controller.pause().stop();
        h.runServices();
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("Audio226026/playlist_706265_677517_226026", null).addTracks(
                new String[] {"leaves.wav"}, new String[] {"Leaves"}, new String[] {"In the wind"}, new String[] {"asset"})
                .build()).save(h.app, "Audio226026_playlist.json"); // names an asset the app no longer has
        h.controller.restart().resume();
        h.runServices();
        assertEquals(1, h.list().getAdapter().getItemCount());
        // The asset is missing, so readTags catches the decoder's failure and returns null.
        // ShowTrackInfoLoadedListener still fills the title and description from the item and
        // leaves the tags empty.
        h.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Leaves", info(R.id.title_text));
        assertEquals("In the wind", info(R.id.description_text));
    }

    @Test
    public void setAsSoundAsksForSettingsThenStorageAndEndsInTheServicesReply() {
        // Modify-settings starts refused, so the page asks about it first. Once the setting is
        // allowed on return, the page moves on to storage, and granting storage lets
        // SetRingtoneService finish with RINGTONE_SET.
        h.writeSettings(AppOpsManager.MODE_ERRORED);
        h.contextMenu(0, R.string.audio_context_menu_notification_sound);
        answerSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorage(PackageManager.PERMISSION_GRANTED);
        assertEquals("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET", h.lastBroadcast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void setAsSoundStopsWhereAPermissionIsRefused() {
        h.writeSettings(AppOpsManager.MODE_ERRORED);
        h.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // Refusing the settings must stop the flow before any storage request is made.
        answerSettings(AppOpsManager.MODE_ERRORED);
        assertNull(shadowOf(page).getLastRequestedPermission());
        h.writeSettings(AppOpsManager.MODE_ALLOWED);
        h.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // With settings allowed but storage denied, no alarm sound may be set.
        answerStorage(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheListsTrackThePlayingStationOrARow() {
        // Before anything plays, the first track is shared by title alone. Once the station plays,
        // its title and stream URL are shared, and a row's context menu shares that row's title
        // and URL.
        h.menu(R.id.share);
        assertEquals("Listening to Forest", shared());
        h.tapRow(2);
        h.menu(R.id.share);
        assertEquals("Listening to Forest Radio " + SERVER + "live", shared());
        h.contextMenu(5, R.string.audio_context_menu_share);
        assertEquals("Listening to Chimes " + SERVER + "chimes.wav", shared());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndKeepsItWithoutServer() {
        // The first refresh must add one fetch and stay SAVED. The second follows close(), and it
        // must end in ERROR_EXPANDING while the list keeps its six rows.
        int fetches = h.playlistFetches;
        h.menu(R.id.refresh);
        assertEquals(fetches + 1, h.playlistFetches);
        assertEquals(PlaylistStatus.SAVED, Audio226026_PlaylistManager.getStatus(page));
        h.close();
        h.menu(R.id.refresh);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio226026_PlaylistManager.getStatus(page));
        assertEquals(6, h.list().getAdapter().getItemCount());
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        // Bells is playing when the page is recreated, so it must keep the title and row 3
        // activated.
        h.tapRow(3);
        ShadowPausedAsyncTask.overrideExecutor(load -> { }); // the station's status is still loading
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        page = h.recreate();
        assertEquals("Bells", h.title());
        assertTrue(h.list().findViewHolderForAdapterPosition(3).itemView.isActivated());
        // From here tasks run inline, so reshowing progress dialog 3 lets the held status load
        // finish. After a second recreation, dialog 2 must show the song, proving the result
        // reached the new page.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        page.showDialog(3); // Android brings back a showing dialog after recreation, Robolectric doesn't
        h.runServices();
        page = h.recreate();
        page.showDialog(2);
        assertEquals("Forest Radio\n\nEvening Song", info(R.id.title_text));
    }

    @Test
    public void aProgressDialogBroughtBackWithNothingToLoadEndsInAToast() {
        // With no load pending, the brought-back progress dialog must end in the toast rather than
        // stay open.
        page.showDialog(3); // as Android brings it back when the page was recreated between load and dialog
        h.runServices();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
