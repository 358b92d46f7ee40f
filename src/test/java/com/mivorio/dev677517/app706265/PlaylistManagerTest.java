/*
 * Tests for the playlist managers, which are IntentServices: each run builds a manager, handles
 * one intent and sums up the broadcasts it sent as a short string. setUp starts a local HTTP
 * server on a free port that serves an M3U list, and it seeds the current playlist. Later asserts
 * can then show that a failed expansion or load leaves the seed or the loaded list in place.
 * Manager19 serves the test's string arrays in place of the page's resources, and one test uses
 * latches to cancel an expansion while its download is blocked.
 */
package com.mivorio.dev677517.app706265;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers as the pages drive them: intents in, broadcasts, status and files out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the extras' keys; sent strips it to the bare action name.
     */
    static final String X = "com.mivorio.dev677517.app706265.PlaylistManager.extra.";
    static final String FILE = "Audio226019_playlist.json";
    /** The page's four arrays (files, titles, descriptions, track types), read as ids 1 to 4. */
    static String[][] arrays;

    /** Page 19's manager, reading the test's entries in place of the page's arrays. */
    public static class Manager19 extends Audio226019_PlaylistManager {
        /**
         * Only getStringArray is replaced. Array id 1 gives arrays[0] and so on up to id 4,
         * matching the ids that intent puts in the extras.
         */
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down when a slow request reaches the server, so the test knows the expansion is
     * blocked in its download.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds a slow response until the test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Playlist seed;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the actual port once the
        // server is up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The list has two entries: a live stream with duration -1 at base/live, and a 120 s
            // song given as the relative path song.mp3.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Radio\n" + base + "/live\n#EXTINF:120,Song\nsong.mp3\n")
                    .getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getQuery() != null) {   // ?slow: answers once released
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The seed has no tracks and becomes the current playlist before each test.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio226019/playlist_706265_677517_226019";
        seed = builder.build();
        Audio226019_PlaylistManager.setCurrentPlaylist(seed);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Array ids 1 to 4 go into the extras. With a null file the FILENAME extra is left out, which
     * a LOAD reports as ERROR_LOADING.
     */
    static Intent intent(String page, String action, String file) {
        Intent intent = new Intent("com.mivorio.dev677517.app706265." + page + ".PlaylistManager.action." + action)
                .putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return file == null ? intent : intent.putExtra(X + "FILENAME", file);
    }

    /** Runs one intent and gives the broadcasts it sent, e.g. "PLAYLIST_NOT_LOADED:STALE". */
    <T extends IntentService> String run(Class<T> manager, String page, String action, String file) {
        // Clearing first keeps only this intent's broadcasts in the result.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildIntentService(manager, intent(page, action, file)).create().handleIntent();
        return sent();
    }

    String sent() {
        StringBuilder out = new StringBuilder();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String status = i.getStringExtra(X + "STATUS");
            // Keeps the text after the last dot of each action, plus ":" and the status when one
            // is set; for example "ERROR:ERROR_EXPANDING".
            out.append(out.length() > 0 ? " " : "").append(i.getAction().replaceAll(".*\\.", ""))
                    .append(status == null ? "" : ":" + status);
        }
        return out.toString();
    }

    @Test
    public void expandsSavesAndLoadsBack() {
        // No context serves gone.m3u, so the server answers 404, the expansion fails and the seed
        // stays current.
        arrays = new String[][] {{base + "/gone.m3u"}, {"Gone"}, {""}, {"playlist"}};
        assertEquals("ERROR:ERROR_EXPANDING", run(Manager19.class, "Audio226019", "EXPAND", FILE));
        assertSame(seed, Audio226019_PlaylistManager.getCurrentPlaylist());

        // One asset plus a remote list of two entries expands to three tracks. The relative
        // song.mp3 resolves against the list's address to base/song.mp3.
        arrays = new String[][] {{"intro.mp3", base + "/list.m3u"}, {"Intro", "Mix"}, {"i", "m"}, {"asset", "playlist"}};
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(Manager19.class, "Audio226019", "EXPAND", FILE));
        assertEquals(PlaylistStatus.SAVED, Audio226019_PlaylistManager.readStatus(app));
        Playlist expanded = Audio226019_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Audio226019", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(1).source.isLive());
        assertEquals("Radio", expanded.getItem(1).title);
        assertEquals(base + "/song.mp3", expanded.urlAt(2));
        assertTrue(expanded.getItem(2).isDownloadable());

        // Clearing the current playlist makes the LOAD below read the saved file back.
        Audio226019_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(Manager19.class, "Audio226019", "LOAD", FILE));
        Playlist loaded = Audio226019_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameList(expanded) && loaded.hasSameTracks(expanded));
        assertTrue(loaded.getItem(1).source.isLive() && loaded.getItem(2).isDownloadable());
        assertEquals("Audio226019", loaded.folder);

        // A file dated two days back is reported STALE and isn't loaded.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", run(Manager19.class, "Audio226019", "LOAD", FILE));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(Manager19.class, "Audio226019", "LOAD", "none.json"));
        // None of these three loads replaces the list loaded above.
        assertEquals("ERROR:ERROR_LOADING", run(Manager19.class, "Audio226019", "LOAD", null));
        assertSame(loaded, Audio226019_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The query makes the server hold its answer until release.
        arrays = new String[][] {{base + "/list.m3u?slow"}, {"Mix"}, {""}, {"playlist"}};
        shadowOf(app).clearBroadcastIntents();
        Manager19 manager = Robolectric.buildIntentService(Manager19.class).create().get();
        // onHandleIntent runs on a separate thread so the test thread can deliver CANCEL while the
        // download is blocked.
        Thread worker = new Thread(() -> manager.onHandleIntent(intent("Audio226019", "EXPAND", FILE)));
        worker.start();
        requested.await();
        // Cancel is sent only after the request has reached the server and before it is answered.
        manager.onStartCommand(intent("Audio226019", "CANCEL", null), 0, 1);
        release.countDown();
        worker.join();
        // A cancelled expansion reports CANCELLED_EXPANDING, keeps the seed and writes no file.
        assertEquals("ERROR:CANCELLED_EXPANDING", sent());
        assertSame(seed, Audio226019_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void page24ManagerSavesAndLoads() {
        // The page-24 manager is given its playlist directly and is asked to SAVE rather than
        // EXPAND, so the only broadcast is PLAYLIST_SAVED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio226024/p", "P");
        Audio226024_PlaylistManager.setPlaylist(builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"},
                new String[] {""}, new String[] {"asset"}).build());
        assertEquals("PLAYLIST_SAVED", run(Audio226024_PlaylistManager.class, "Audio226024", "SAVE", "p.json"));
        Audio226024_PlaylistManager.setPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(Audio226024_PlaylistManager.class, "Audio226024", "LOAD", "p.json"));
        assertEquals("a.mp3", Audio226024_PlaylistManager.getPlaylist().urlAt(0));
        // After this save and load the status reads FRESH, whereas page 19's saved expansion reads
        // SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio226024_PlaylistManager.readStatus(app));
    }
}
