/*
 * Opens page Audio226029 through PageHarness and drives it the way a user would, by tapping rows,
 * clicking controls, picking options and context-menu items, and answering dialogs and permission
 * requests. It then checks the AudioService state, view visibility, toasts, started activities and
 * broadcasts. Each test gets a fresh harness in open() and releases it in close(). In the list the
 * tests use, rows 0 and 1 are the tracks City and Train, row 2 is the City Radio station at LIVE,
 * and row 3 is a download served from the same local server.
 */
package com.mivorio.dev677517.app706265;

import static com.mivorio.dev677517.app706265.PageHarness.text;
import static com.mivorio.dev677517.app706265.PageHarness.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Page 226029 as the home screen opens it, with the app's services and this machine's server. */
@RunWith(RobolectricTestRunner.class)
public class Audio226029Test {
    /**
     * Stream address of the station in row 2. It is the expected tail of the share text and the
     * data source the player failure is registered for.
     */
    static final String LIVE = "http://localhost:8777/Audio226029/live";
    PageHarness h;
    /**
     * Reassigned by the tests that call recreate, so later lookups go to the new activity instead
     * of the destroyed one.
     */
    Audio226029 page;

    @Before
    public void open() throws Exception {
        h = new PageHarness();
        // Every test starts from the page the harness opens for the home-screen entry "City
        // Sounds", with its six-row playlist already loaded.
        page = h.open("City Sounds");
    }

    @After
    public void close() {
        // Runs after each test, including failed ones, so one test's harness never carries into
        // the next.
        h.close();
    }

    /**
     * Answers the page's latest permission request with one result code and passes back the
     * request code it was given. It first checks that the request was for storage. If nothing was
     * requested, getLastRequestedPermission gives no request and the lookup of its code fails.
     */
    void answerStorage(int result) {
        ShadowActivity.PermissionsRequest storage = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        page.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{result});
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsTheTracksAndATapPlaysOne() throws Exception {
        // Six rows: the four named in the overview plus two more that these tests never touch.
        assertEquals(6, h.list().getAdapter().getItemCount());
        assertEquals("City", text(h.list().getChildAt(0), R.id.row_title));
        assertEquals("Train, calm and steady", text(h.list().getChildAt(1), R.id.row_description));
        // Tapping row 1 starts Train at once, so the pause button replaces play and the page title
        // follows the service's current item.
        h.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, h.audioService.getPlaybackState());
        assertEquals("Train", h.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals("Train", h.title());
        // Writing the screenshot needs the native graphics mode set on this test.
        h.screenshot("target/Audio226029.png");
    }

    @Test
    public void controlsPlayPauseSkipAndCycleTheModes() {
        h.tapRow(0);
        h.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, h.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // From City in row 0, next moves to Train in row 1. Prev then moves back, and play resumes
        // City.
        h.click(R.id.next);
        assertEquals("Train", h.audioService.getCurrentItem().title);
        h.click(R.id.prev);
        h.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, h.audioService.getPlaybackState());
        assertEquals("City", h.audioService.getCurrentItem().title);
        // Toasts expected for the three clicks in order, ending with repeat switched off.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (int i = 0; i < 3; i++) {
            h.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The expected mode after click i is values()[(i + 1) % 3]. For i = 0, 1, 2 that is
            // index 1, 2, then 0. So the repeat mode starts at the first constant and the third
            // click wraps back to it.
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], h.audioService.getRepeatMode());
        }
        h.tapRow(1);
        // Shuffle is turned on from the options menu while Train plays. The rows must then still
        // match the service's list, and the shuffle indicator turns it back off.
        h.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audioService.getShuffleMode());
        h.assertRowsShowTheServicesList();
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        h.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, h.audioService.getPlaybackState());
    }

    @Test
    public void trackInfoShowsAllTagsOfAnAssetAlsoAfterRecreation() {
        // Tags registered for the data source "asset" are what the track info of asset row 0
        // reads.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "City Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Streets");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        h.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("City", text(trackInfo(), R.id.title_text));
        assertEquals("City Band", text(trackInfo(), R.id.artist_text));
        assertEquals("Streets", text(trackInfo(), R.id.album_text));
        assertEquals("2001", text(trackInfo(), R.id.year_text));
        // After recreation the track-info dialog is still shown with the same tags, so no new
        // lookup has to finish first.
        page = h.recreate();
        assertEquals("Streets", text(trackInfo(), R.id.album_text));
    }

    @Test
    public void trackInfoOfADownloadReadsItsTagsFromTheServer() {
        // A download's tags are keyed by its full server address. Only the artist is given, so the
        // year row is hidden.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8777/Audio226029/bells.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Tower");
        h.contextMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Bell Tower", text(trackInfo(), R.id.artist_text));
        assertEquals(View.GONE, trackInfo().findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void trackInfoShowsAStationsStatus() {
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        // For a station, the title field holds the station name, a blank line, then the song now
        // playing.
        assertEquals("City Radio\n\nEvening Song", text(trackInfo(), R.id.title_text));
        assertTrue(text(trackInfo(), R.id.shoutcast_text).startsWith("Station is online"));
    }

    @Test
    public void setAsSoundAsksForSystemSettingsThenStorage() {
        // With system-settings writes refused, choosing ringtone first asks to open the
        // write-settings screen. The positive button starts that screen for a result.
        h.writeSettings(AppOpsManager.MODE_ERRORED);
        h.contextMenu(0, R.string.audio_context_menu_ringtone);
        h.clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result comes back, so the page goes on to the storage step
        // instead of stopping.
        h.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings.intent, 0, null);
        // The grant is in place before the request is answered, then runServices lets the ringtone
        // service finish and broadcast.
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorage(PackageManager.PERMISSION_GRANTED);
        h.runServices();
        assertEquals("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET", h.lastBroadcast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setAsSoundStopsWhenAStepIsRefusedOrTheTrackCannotBeOne() {
        h.writeSettings(AppOpsManager.MODE_ERRORED);
        // Clears earlier activity starts, so the null check below looks only at what the negative
        // button did.
        shadowOf(page).clearNextStartedActivities();
        h.contextMenu(1, R.string.audio_context_menu_alarm_sound);
        h.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Declining the settings dialog starts no settings screen.
        assertNull(shadowOf(page).getNextStartedActivity());
        h.writeSettings(AppOpsManager.MODE_ALLOWED);
        h.contextMenu(1, R.string.audio_context_menu_notification_sound);
        // With settings allowed, notification sound goes straight to the storage request. A denial
        // starts no service.
        answerStorage(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(h.app).getNextStartedService());
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted here, so the toasts below come from checks on the row itself and on
        // storage state, not from the permission.
        h.contextMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        // Once external storage is unmounted, an asset track is refused as alarm sound with a
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        h.contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Without storage the track can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsAStationWithItsAddress() {
        h.contextMenu(2, R.string.audio_context_menu_share);
        // The share intent's text is the station name followed by its stream address.
        assertEquals("Listening to City Radio " + LIVE, shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Playing the station and sharing from the options menu gives the same text as the context
        // menu.
        h.tapRow(2);
        h.menu(R.id.share);
        assertEquals("Listening to City Radio " + LIVE, shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // playlistFetches counts the harness server's playlist requests, so a refresh must add
        // exactly one.
        int fetches = h.playlistFetches;
        h.menu(R.id.refresh);
        assertEquals(fetches + 1, h.playlistFetches);
        // After the refetch the stored playlist status is SAVED and all six rows are back.
        assertEquals(PlaylistStatus.SAVED, Audio226029_PlaylistManager.loadStatus(page));
        assertEquals(6, h.list().getAdapter().getItemCount());
        // No action view remains on the refresh item once the refresh has finished.
        assertNull(shadowOf(page).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        h.tapRow(1);
        page = h.recreate();
        assertEquals("Train", h.title());
        assertEquals(6, h.list().getAdapter().getItemCount());
        // The row that was playing is still marked activated after recreation.
        assertTrue(h.list().findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void aPlayerErrorShowsAsTheTitleAndAMissedTapOrGotoDoNothing() {
        // The shadow player throws this IOException for the station's data source. The page then
        // shows the address, ": ", and the message as its title and falls back to the play button.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("refused"));
        h.tapRow(2);
        assertEquals(LIVE + ": refused", h.title());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // A position of -1 is outside the list, so neither the tap nor the services it might start
        // begin playback.
        page.onTrackClick(-1);
        h.runServices();
        assertFalse(h.audioService.isPlaying());
        // With nothing playing, going to the current track only shows a toast.
        h.menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
