/*
 * Drives AudioCacheService through its action intents against a local HTTP server on a free port.
 * A receiver registered for every cache broadcast records each one as a short string in heard and
 * keeps the intent in last. send() calls onStartCommand and then runStartedServices(). That runs
 * each IntentService the cache started, one at a time on the test thread, and idles the main
 * looper after each, so the order of heard matches the order of work. The tests cover queuing and
 * downloading, cache hits, failed downloads, deletion, and saving and loading the cache map.
 */
package com.mivorio.dev677517.app706265;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Drives AudioCacheService through its intents, with the services it starts run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the cache's action names, broadcast names and extra keys.
     */
    static final String P = "com.mivorio.dev677517.app706265.";
    /**
     * Body the server sends for every non-HTML path. Downloaded files are compared against it byte
     * for byte.
     */
    static final byte[] TRACK = "ID3 track bytes".getBytes();

    HttpServer server;
    String base;
    /**
     * The server handler adds to this list on the server's thread while the test reads it, hence a
     * copy-on-write list.
     */
    final List<String> accepts = new CopyOnWriteArrayList<>();   // Accept headers the server got
    Application app;
    AudioCacheService service;
    /**
     * Each entry has the short action name, then the URI or file name, then the status when one is
     * sent. For example "STATUS_CHANGE <uri> QUEUED".
     */
    final List<String> heard = new ArrayList<>();   // "ACTION uri-or-filename [status]"
    /**
     * Latest broadcast intent, kept so tests can read extras that heard does not record.
     */
    Intent last;

    @Before
    public void setUp() throws Exception {
        // External storage is marked mounted, and the download paths checked below lie under its
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port. base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Paths ending in .html get an HTML body, and paths containing "missing" get status
            // 404. Both still send a body. All other paths return TRACK as audio.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A response length of 0 makes HttpExchange send the body chunked, without a declared
            // length.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html ? "<html></html>".getBytes() : TRACK);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One filter covers all eight broadcasts the tests listen for.
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // The default category is added so broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part of the action after the broadcast prefix, such as
                // DOWNLOADED.
                String action = intent.getAction().substring((P + "AudioCache.broadcast.").length());
                // The subject is the source URI when present. Otherwise it is the FILE extra, or
                // else the FILENAME extra used by save and load.
                String uri = intent.getStringExtra(P + "extra.FROM_URI");
                if (uri == null)
                    uri = intent.getStringExtra(P + (intent.hasExtra(P + "extra.FILE") ? "extra.FILE" : "extra.FILENAME"));
                String status = intent.getStringExtra(P + "extra.STATUS");
                heard.add(action + " " + uri + (status != null ? " " + status : ""));
                last = intent;
            }
        }, filter);
        // The service is created but never started through the system; tests call onStartCommand
        // on it directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Sends one action to the service, runs the IntentServices it starts and delivers broadcasts. */
    void send(AudioCacheService to, String action, String extra, String value) throws Exception {
        // Builds the action intent with a single extra, which is all any action here needs.
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        to.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        // Delivers broadcasts queued by onStartCommand before any started service runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The started-service queue is checked again after each run, so services started while
        // handling an intent are run as well.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> type =
                    (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            // Each started IntentService is built from its component class and handles its one
            // intent on this thread before the next starts.
            Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            // Broadcasts from each service are delivered before the next one runs, which keeps
            // heard in run order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void download(String uri) throws Exception {
        send(service, "DOWNLOAD", "FROM_URI", uri);
    }

    @Test
    public void downloadsTracksToTheirPaths() throws Exception {
        String a = base + "a.mp3", b = base + "b.mp3";
        for (String uri : new String[] {a, b})
            service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(a));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(b));
        runStartedServices();

        // Expected order: the two QUEUED changes, then all of a's download steps, then all of b's.
        List<String> expected = new ArrayList<>(List.of("STATUS_CHANGE " + a + " QUEUED", "STATUS_CHANGE " + b + " QUEUED"));
        for (String uri : new String[] {a, b})
            expected.addAll(List.of("STATUS_CHANGE " + uri + " DOWNLOADING", "DOWNLOADING " + uri,
                    "STATUS_CHANGE " + uri + " DOWNLOADED", "DOWNLOADED " + uri));
        assertEquals(expected, heard);
        assertEquals(List.of("audio/*", "audio/*"), accepts);
        for (String uri : new String[] {a, b}) {
            assertTrue(service.isCached(uri));
            assertTrue(service.getPath(uri).startsWith(Environment.getExternalStorageDirectory().getPath()));
            assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        }
        // The two tracks get different cache paths.
        assertFalse(service.getPath(a).equals(service.getPath(b)));
    }

    @Test
    public void cachedTrackIsNotDownloadedAgain() throws Exception {
        String a = base + "a.mp3";
        download(a);
        String path = service.getPath(a);
        download(a);
        // The second request is answered from the cache, with the same path in TO_PATH and no
        // second server hit.
        assertEquals("ALREADY_IN_CACHE " + a, heard.get(heard.size() - 1));
        assertEquals(path, last.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, accepts.size());
        // A cached item reads READY after this hit.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(a));
    }

    @Test
    public void htmlReplyOrHttpErrorEndsInError() throws Exception {
        // An HTML reply and an HTTP 404 both end in ERROR, leave no file at the item's path, and
        // send a non-empty error message.
        for (String uri : new String[] {base + "page.html", base + "missing.mp3"}) {
            download(uri);
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
            assertEquals("ERROR " + uri, heard.get(heard.size() - 1));
            assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String a = base + "a.mp3";
        download(a);
        String path = service.getPath(a);
        send(service, "DELETE", "FROM_URI", a);
        // The file is deleted by an AsyncTask on a background thread.
        for (int i = 0; i < 200 && !heard.get(heard.size() - 1).startsWith("DELETED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("DELETED " + a, heard.get(heard.size() - 1));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(a));
        // After deletion the item is no longer cached, but its status reads READY.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(a));
    }

    @Test
    public void savedCacheLoadsInAFreshService() throws Exception {
        String a = base + "a.mp3";
        download(a);
        String path = service.getPath(a);
        send(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertEquals("SAVED test_cache.dat", heard.get(heard.size() - 1));
        // The first service is destroyed before a fresh one loads the saved file.
        service.onDestroy();

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new service starts empty, so the item appears only after LOAD_CACHE.
        assertFalse(fresh.hasItem(a));
        send(fresh, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        assertEquals("LOADED test_cache.dat", heard.get(heard.size() - 1));
        assertTrue(fresh.isCached(a));
        assertEquals(path, fresh.getPath(a));
        // A loaded item reports DOWNLOADED and keeps the saved path.
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getStatus(a));
        // Status changes of the loaded map reach the broadcasts too.
        send(fresh, "DOWNLOAD", "FROM_URI", a);
        assertEquals("ALREADY_IN_CACHE " + a, heard.get(heard.size() - 1));
        // The status change to READY is broadcast just before ALREADY_IN_CACHE.
        assertEquals("STATUS_CHANGE " + a + " READY", heard.get(heard.size() - 2));

        // A name never saved loads as an empty map.
        send(fresh, "LOAD_CACHE", "FILENAME", "never_saved.dat");
        assertEquals("LOADED never_saved.dat", heard.get(heard.size() - 1));
        assertFalse(fresh.hasItem(a));
    }
}
