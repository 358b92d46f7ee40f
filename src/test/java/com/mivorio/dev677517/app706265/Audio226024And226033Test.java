/*
 * Checks pages 226024 and 226033 with the same assertions the other page tests use, so that each
 * page's own playlist manager and track-info classes are exercised. Each test opens its page
 * itself because the two pages differ; only the harness is made in start() and released in
 * close(). listShowsAndATapPlays expects six rows ending in Chimes and playback of the second row.
 * trackInfo opens a row's info dialog. tagAssets has to run before trackInfo, since the tags are
 * read when the menu item is chosen.
 */
package com.mivorio.dev677517.app706265;

import static com.mivorio.dev677517.app706265.PageHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Pages 226024 (a copy of 226019 on its own manager) and 226033 (a copy of 226026 on its own
 * manager and page 33's track-info classes), as the home screen opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226024And226033Test {
    PageHarness h;

    @Before
    public void start() throws Exception {
        h = new PageHarness();
    }

    @After
    public void close() {
        h.close();
    }

    /** Checks the list the page shows after its manager expanded it, taps the second row and shuffles. */
    void listShowsAndATapPlays(String first, String second) {
        assertEquals(6, h.list().getAdapter().getItemCount());
        assertEquals(first, text(h.list().getChildAt(0), R.id.row_title));
        assertEquals("Chimes", text(h.list().getChildAt(5), R.id.row_title));
        h.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, h.audioService.getPlaybackState());
        assertEquals(second, h.audioService.getCurrentItem().title);
        // The service's current item and the title check must both give the second row's name.
        assertEquals(second, h.title());
        h.click(R.id.indicator_shuffle);
        h.assertRowsShowTheServicesList();
    }

    /**
     * Returns the newest dialog's scroll view, which is the track-info dialog as long as nothing
     * else opens after the menu item is chosen.
     */
    View trackInfo(int row) {
        h.contextMenu(row, R.string.audio_context_menu_track_info);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /**
     * Artist and year are registered under the source key "asset" and no album is given, so
     * callers can expect the album line to stay hidden.
     */
    static void tagAssets() {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    @Test
    public void page24ShowsItsPlaylistThroughItsManagerAndPlays() throws Exception {
        Audio226024 page = h.open("Birds and Wind");
        // Page 24's manager exposes readStatus and page 33's exposes getStatus; both must report
        // SAVED once the page is open.
        assertEquals(PlaylistStatus.SAVED, Audio226024_PlaylistManager.readStatus(page));
        listShowsAndATapPlays("Birds", "Wind");
    }

    @Test
    public void page24ShowsAnAssetsTags() throws Exception {
        h.open("Birds and Wind");
        tagAssets();
        View info = trackInfo(0);
        assertEquals("Birds", text(info, R.id.title_text));
        assertEquals("Dawn Choir", text(info, R.id.artist_text));
    }

    @Test
    public void page33ShowsItsPlaylistThroughItsManagerAndPlays() throws Exception {
        Audio226033 page = h.open("Night Sounds");
        assertEquals(PlaylistStatus.SAVED, Audio226033_PlaylistManager.getStatus(page));
        listShowsAndATapPlays("Crickets", "Owl");
    }

    @Test
    public void page33ShowsAStationsStatusThroughTrackResolveListener() throws Exception {
        h.open("Night Sounds");
        // Row 2 is the station, so its info is expected to carry the song after a blank line and
        // the listener counts.
        View info = trackInfo(2);
        assertEquals("Night Radio\n\nEvening Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
    }

    @Test
    public void page33ShowsAnAssetsTagsThroughTrackInfoCallback() throws Exception {
        h.open("Night Sounds");
        tagAssets();
        View info = trackInfo(0);
        assertEquals("Crickets", text(info, R.id.title_text));
        assertEquals("Dawn Choir", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        // No album was tagged, so the dialog is expected to hide that line.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }
}
