/*
 * Opens page Audio226035 through PageHarness and checks playback controls, track info for assets,
 * downloads and the station, the set-as-sound permission flow, sharing, refresh, and state across
 * recreation. Each test gets a fresh harness in open() and releases it in close(). message() reads
 * the text of the newest dialog, which the permission tests use to tell the settings explanation
 * from the storage one. harness.statusPage switches whether the local server offers the station's
 * status page. The tests use that to check what the page stores after the first lookup.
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Page 226035 as the home screen opens it, with the app's services and this machine's server. */
@RunWith(RobolectricTestRunner.class)
public class Audio226035Test {
    /**
     * Stream address of the Storm Radio station in row 2.
     */
    static final String LIVE = "http://localhost:8777/Audio226035/live";
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    PageHarness h;
    Audio226035 page;

    @Before
    public void open() throws Exception {
        h = new PageHarness();
        page = h.open("Storm Sounds");
    }

    @After
    public void close() {
        h.close();
    }

    /**
     * Finds the platform message view in the latest dialog's decor view and returns its text.
     * Throws if no dialog has been shown.
     */
    static String message() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsTheTracksAndATapPlaysTheStation() throws Exception {
        assertEquals(6, h.list().getAdapter().getItemCount());
        assertEquals("Storm", text(h.list().getChildAt(0), R.id.row_title));
        // Rows run from Storm at 0 to Chimes at 5.
        assertEquals("Chimes", text(h.list().getChildAt(5), R.id.row_title));
        h.tapRow(2);
        assertEquals(AudioService.PlaybackState.Playing, h.audioService.getPlaybackState());
        // Tapping the station makes its stream address the service's current URL, and the station
        // name becomes the title.
        assertEquals(LIVE, h.audioService.getCurrentItem().url);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals("Storm Radio", h.title());
        h.screenshot("target/Audio226035.png");
    }

    @Test
    public void controlsPlaySkipRepeatShuffleAndStop() {
        h.tapRow(0);
        h.click(R.id.pause);
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        h.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, h.audioService.getPlaybackState());
        h.click(R.id.next);
        assertEquals("Thunder", h.audioService.getCurrentItem().title);
        h.click(R.id.prev);
        assertEquals("Storm", h.audioService.getCurrentItem().title);
        // The first click sets repeat-current and the second sets repeat-all, so the latest toast
        // is the one for all tracks. A third click turns repeat off.
        h.click(R.id.indicator_repeat);
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audioService.getRepeatMode());
        h.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, h.audioService.getRepeatMode());
        h.tapRow(1);
        // Here shuffle is toggled from the indicator rather than the menu.
        h.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audioService.getShuffleMode());
        h.assertRowsShowTheServicesList();
        h.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, h.audioService.getPlaybackState());
        // After stop the title shows "No track".
        assertEquals("No track", h.title());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Weather");
        h.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Weather", text(trackInfo(), R.id.album_text));
        // The description field shows the row's description text next to the retrieved tags.
        assertEquals("Thunder, calm and steady", text(trackInfo(), R.id.description_text));
    }

    @Test
    public void aRotationDuringAnAssetLookupStillShowsTheTrack() {
        // Tasks handed to the executor are dropped, so the asset lookup never completes before the
        // state is saved. The next line restores inline running for everything afterwards.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });   // the lookup is still running
        h.contextMenu(1, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle state = new Bundle();
        h.controller.saveInstanceState(state);
        // After a rotation the platform shows the wait dialog again before the playlist loads.
        Robolectric.buildActivity(Audio226035.class, page.getIntent()).create(state).get().showDialog(3);
        h.runServices();
        // The recreated page still ends up showing Thunder's track info, even though the old
        // activity's lookup never ran.
        assertEquals("Thunder", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void trackInfoReadsTheDownloadsTags() {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8777/Audio226035/bells.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Choir");
        h.contextMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Bell Choir", text(trackInfo(), R.id.artist_text));
    }

    @Test
    public void trackInfoShowsTheStationsStatus() {
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Storm Radio\n\nEvening Song", text(trackInfo(), R.id.title_text));
        // The status text includes the listener counts the local server reports.
        assertTrue(text(trackInfo(), R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
    }

    @Test
    public void aStationWithoutStatusPageIsNotAskedAgain() {
        // With no status page on the server, the info shows just the station name and hides the
        // status field.
        h.statusPage = false;
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Storm Radio", text(trackInfo(), R.id.title_text));
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
        // The status page is available again, yet the title stays the bare name, so the page does
        // not query that station a second time.
        h.statusPage = true;
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Storm Radio", page.trackInfoTitle);
    }

    @Test
    public void setAsSoundGoesThroughSettingsAndStoragePermission() {
        h.writeSettings(AppOpsManager.MODE_ERRORED);
        // With the rationale flag set, the page explains the storage request in a dialog before
        // making it.
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        h.contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals(h.app.getString(R.string.write_settings_permission_request), message());
        h.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        h.writeSettings(AppOpsManager.MODE_ALLOWED);
        // The settings screen's result is delivered directly with request code 50, after the op is
        // switched to allowed.
        page.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(h.app.getString(R.string.file_save_permission_request), message());
        h.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The storage request made after the explanation dialog uses request code 2.
        assertEquals(2, shadowOf(page).getLastRequestedPermission().requestCode);
        shadowOf(h.app).grantPermissions(STORAGE);
        // Result 0 is PackageManager.PERMISSION_GRANTED, so the service runs and broadcasts that
        // the sound is set.
        page.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {0});
        h.runServices();
        assertEquals("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET", h.lastBroadcast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void setAsSoundStopsWhenAPermissionIsRefused() {
        h.writeSettings(AppOpsManager.MODE_ERRORED);
        h.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        h.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(page).getNextStartedActivity());
        h.writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the settings dialog has been declined, a later settings result with code 50 leads
        // to no storage request.
        page.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(page).getLastRequestedPermission());
        h.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // A result of -1, PackageManager.PERMISSION_DENIED, is delivered for request code 3, and
        // no service is started afterwards.
        page.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {-1});
        assertNull(shadowOf(h.app).peekNextStartedService());
    }

    @Test
    public void shareSendsTheRowOrTheStationPlaying() {
        h.contextMenu(1, R.string.audio_context_menu_share);
        // Sharing an asset row sends just its title, with no address.
        assertEquals("Listening to Thunder", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        h.tapRow(2);
        h.menu(R.id.share);
        assertEquals("Listening to Storm Radio " + LIVE, shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAndKeepsTheTrackPlaying() {
        // Train is playing before the refresh, and both the current item and the activated row
        // survive the refetch.
        h.tapRow(1);
        int fetches = h.playlistFetches;
        h.menu(R.id.refresh);
        assertEquals(fetches + 1, h.playlistFetches);
        assertEquals(6, h.list().getAdapter().getItemCount());
        assertEquals("Thunder", h.audioService.getCurrentItem().title);
        assertTrue(h.list().findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        // Without a status page, the station's info lookup records its address. That value and the
        // open track info are both expected to be restored after recreation.
        h.statusPage = false;
        h.tapRow(2);
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        page = h.recreate();
        assertEquals("Storm Radio", h.title());
        assertEquals(6, h.list().getAdapter().getItemCount());
        assertTrue(h.list().findViewHolderForAdapterPosition(2).itemView.isActivated());
        assertEquals(LIVE, page.lastBadUrl);
        assertTrue(page.showingTrackInfo);
    }

    @Test
    public void aStationThatFailsShowsTheServicesError() {
        // The player's IOException message is appended to the station address in the title, and
        // the play button is shown again.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("down"));
        h.tapRow(2);
        assertEquals(LIVE + ": down", h.title());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }
}
