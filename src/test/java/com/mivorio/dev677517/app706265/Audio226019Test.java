/*
 * Drives page 226019 through its list, player controls, context menu and options menu, and checks
 * what results in the audio service, the views, toasts, dialogs and broadcasts. JUnit runs open()
 * before each test and close() after it, pass or fail, so every test starts from a freshly opened
 * page. The tests rely on the playlist's order: Rain at row 0, Waves at row 1, a station at row 2,
 * Bells at row 3 and Chimes at row 5, six rows in all. Track info is read from the dialog shown
 * with id 2. Set-as-sound is judged by the action of the broadcast SetRingtoneService sends back.
 */
package com.mivorio.dev677517.app706265;

import static com.mivorio.dev677517.app706265.PageHarness.text;
import static com.mivorio.dev677517.app706265.PageHarness.trackInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Page 226019 as the home screen opens it, with the app's services and this machine's server. */
@RunWith(RobolectricTestRunner.class)
public class Audio226019Test {
    PageHarness h;
    /**
     * The activity under test. stateIsKeptAcrossRecreation reassigns it to the recreated instance,
     * so later steps must read this field rather than an older reference.
     */
    Audio226019 page;

    @Before
    public void open() throws Exception {
        h = new PageHarness();
        page = h.open("Relaxing Sounds");
    }

    @After
    public void close() {
        h.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsTheTracksAndATapPlaysOne() throws Exception {
        // Six rows is the expanded playlist's size; rows 0 and 5 pin down its first and last
        // titles.
        assertEquals(6, h.list().getAdapter().getItemCount());
        assertEquals("Rain", text(h.list().getChildAt(0), R.id.row_title));
        assertEquals("Chimes", text(h.list().getChildAt(5), R.id.row_title));
        // Tapping row 1 must start Waves, swap the play button for pause and put the title in the
        // player bar.
        h.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, h.audioService.getPlaybackState());
        assertEquals("Waves", h.audioService.getCurrentItem().title);
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals("Waves", text(page.getWindow().getDecorView(), R.id.track_title));
        // Taken last, so the image shows the page in its playing state.
        h.screenshot("target/Audio226019.png");
    }

    @Test
    public void controlsPauseSkipShuffleAndRepeat() {
        h.tapRow(0);
        // Pausing Rain must bring the play button back; next and prev then step one place each way
        // through the list order, Waves and back to Rain.
        h.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, h.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        h.click(R.id.next);
        assertEquals("Waves", h.audioService.getCurrentItem().title);
        h.click(R.id.prev);
        assertEquals("Rain", h.audioService.getCurrentItem().title);
        h.tapRow(1);
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audioService.getShuffleMode());
        h.assertRowsShowTheServicesList();
        // On this page a single press of repeat gives ONE_TRACK; Audio226026Test's page reaches
        // ALL_TRACKS only after a second press.
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audioService.getRepeatMode());
        // Stop is reached through the options menu, not a button.
        h.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, h.audioService.getPlaybackState());
    }

    @Test
    public void thePausedTimeStopsBlinkingWhenThePageCloses() {
        h.tapRow(0);
        h.click(R.id.pause);
        View time = page.findViewById(R.id.time_current);
        // The paused time view is kept from before the activity is paused, stopped and destroyed.
        // If its visibility flipped during the 500 ms idle, the paused-time blink would still be
        // running after destroy.
        h.controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        // Tags are registered under the data source key "asset" before the menu item is chosen,
        // because the tags are read at that moment.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rain Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        h.contextMenu(0, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Rain Band", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        // No album tag was given, so readTags leaves album null, and the dialog is expected to
        // hide that line rather than show it empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoShowsAStationsStatus() {
        // Row 2 is a station, so its info comes from the status page, not from tags. The title
        // text gains the current song after a blank line, and the status text carries the listener
        // counts.
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Relaxing Radio\n\nEvening Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
    }

    @Test
    public void trackInfoOfAStationWithoutStatusPageShowsTheTrackAloneAndIsNotAskedAgain() {
        // With no status page, the first request can only show the station's name, and the status
        // line must be hidden.
        h.statusPage = false;
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Relaxing Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        page.removeDialog(2); // Android prepares a dialog at each showing, Robolectric only when it makes one
        // The failure must be remembered for the second request: statusFetches stays at 1, so the
        // status page was fetched for the first request only.
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Relaxing Radio", text(trackInfo(), R.id.title_text));
        assertEquals(1, h.statusFetches);
    }

    @Test
    public void setAsSoundEndsInTheServicesReplyForAnAssetAndAFileTrack() throws Exception {
        // Both permissions are granted up front so the page can go straight on to
        // SetRingtoneService.
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.contextMenu(0, R.string.audio_context_menu_ringtone);
        // onHandleIntent sends RINGTONE_SET only when the copy and the media-store insert both
        // succeed; ERROR would mean an IOException or a null insert URI.
        assertEquals("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET", h.lastBroadcast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE) != null);
        // Row 3 holds a server URL, so copyTrack takes its URL branch after row 0 took the asset
        // branch.
        h.contextMenu(3, R.string.audio_context_menu_notification_sound);
        assertEquals("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET", h.lastBroadcast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        // Insert statement 1 is the second media-store insert, the notification copy. Its DATA
        // column is the path copyTrack wrote, and that file must match the server's file byte for
        // byte.
        String copy = shadowOf(h.app.getContentResolver()).getInsertStatements().get(1).getContentValues()
                .getAsString(MediaStore.MediaColumns.DATA);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/Audio226019/bells.wav")),
                Files.readAllBytes(Paths.get(copy)));
    }

    @Test
    public void setAsSoundNeedsStorageAndARecordedTrack() {
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The station row is refused with a toast that names the sound kind.
        h.contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Once external storage is reported removed, even an asset row is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        h.contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals("Without storage the track can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackAsText() {
        // A server track is shared as its title followed by its URL.
        h.contextMenu(3, R.string.audio_context_menu_share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bells http://localhost:8777/Audio226019/bells.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
        h.tapRow(0);
        // The playing asset Rain, shared from the options menu, is sent by title alone.
        h.menu(R.id.share);
        assertEquals("Listening to Rain", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // The count is read first because opening the page already fetched the playlist. Refresh
        // must add exactly one fetch and leave the status SAVED with the same six rows.
        int fetches = h.playlistFetches;
        h.menu(R.id.refresh);
        assertEquals(fetches + 1, h.playlistFetches);
        assertEquals(PlaylistStatus.SAVED, Audio226019_PlaylistManager.readStatus(page));
        assertEquals(6, h.list().getAdapter().getItemCount());
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        h.tapRow(1);
        // The replacement activity must show Waves in the player bar and the full list, with row 1
        // activated as the playing row.
        page = h.recreate();
        assertEquals("Waves", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(6, h.list().getAdapter().getItemCount());
        assertTrue(h.list().findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void aTapOnARowThatIsNotThereDoesNothing() {
        // Index 99 is past the six rows. Running pending service work afterwards shows that no
        // playback and no service start were queued.
        page.onTrackClick(99);
        h.runServices();
        assertFalse(h.audioService.isPlaying());
        assertNull(shadowOf(h.app).getNextStartedService());
    }
}
