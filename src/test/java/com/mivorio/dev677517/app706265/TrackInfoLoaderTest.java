/*
 * Runs the track-info loaders against loopback HTTP servers and Robolectric's metadata retriever,
 * recording each listener callback in order in calls. HttpTrackInfoLoader reads a status page on
 * the stream's host. It either resolves the page's values or reports an error code followed by
 * empty info. AssetInfoTask and FileTrackInfoTask read tags, and the file task yields null when
 * there are none or the file is refused. finish() must run after each execute, because results
 * reach the listeners only once the main looper runs.
 */
package com.mivorio.dev677517.app706265;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    /**
     * Holds only the newest server; serve overwrites it, so an earlier server must be stopped
     * first.
     */
    private HttpServer server;
    /**
     * One list serves both listeners: a resolved status becomes a ShoutcastInfo, an error becomes
     * "url code", and loaded tags become a TrackInfo or null.
     */
    private final List<Object> calls = new ArrayList<>();
    private final ResolveListener resolveListener = new ResolveListener() {
        @Override
        public void onResolved(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };
    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            calls.add(info);
        }
    };

    @After
    public void stopServer() {
        // The check covers tests that start no server; unusablePageReportsItsCodeThenEmptyInfo
        // also calls this mid-test before serving again.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves a 7.html with that status and body on loopback; returns a stream URL of that server. */
    private String serve(final int status, String body) throws Exception {
        final byte[] bytes = body.getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is handled, while the returned url points at "/;stream.mp3", so the loader
        // evidently requests the status page at the stream's host and port.
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the started task, then runs its delivery on the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 20 seconds for the background work; the listener call is then posted to
        // the main looper, and idle runs it on the test thread.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesItsValues() throws Exception {
        // The six leading numbers map in order to current, online, peak, max, unique and bitrate
        // (12, 1, 40, 100, 30, 128); the rest, commas included, is the song title.
        String url = serve(200, "<html><body>12,1,40,100,30,128,Artist - Song, live</body></html>");
        finish(new HttpTrackInfoLoader(resolveListener).execute(url));
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(Arrays.asList(12, 1, 40, 100, 30, 128), Arrays.asList(info.currentListeners,
                info.online, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void unusablePageReportsItsCodeThenEmptyInfo() throws Exception {
        String url = serve(200, "<html><body>Stream is up</body></html>");
        finish(new HttpTrackInfoLoader(resolveListener).execute(url));
        // The first server is stopped before the second is started, because serve replaces the
        // field.
        stopServer();
        String missing = serve(404, "");
        finish(new HttpTrackInfoLoader(resolveListener).execute(missing));
        // Each failure is reported as an error and then as an empty info: a body without the
        // values gives -3, and a 404 gives -1.
        assertEquals(Arrays.asList(url + " -3", ShoutcastInfo.empty(), missing + " -1",
                ShoutcastInfo.empty()), calls);
    }

    @Test
    public void refusedConnectionIsTransient() throws Exception {
        // Binding to port 0 and closing the socket at once leaves a port where nothing listens, so
        // the connection is refused, which gives -2.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        finish(new HttpTrackInfoLoader(resolveListener).execute(url));
        assertEquals(Arrays.asList(url + " -2", ShoutcastInfo.empty()), calls);
    }

    @Test
    public void assetTagsAreReadFromItsPartOfTheFile() throws Exception {
        File file = File.createTempFile("assets", ".bin");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The asset covers bytes 16 to 47 of a 64-byte file of zeros.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The tags are registered under the descriptor with offset 16 and length 32, so they are
        // found only if the task passes the asset's own offset and length to the retriever.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new AssetInfoTask(tagListener).execute(asset));
        TrackInfo info = (TrackInfo) calls.get(0);
        // A key with no registered value comes back null, as the album does here.
        assertEquals(Arrays.asList("Band", null, "1999"), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void fileTagsAreRead() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        finish(new FileTrackInfoTask(tagListener).execute(path));
        TrackInfo info = (TrackInfo) calls.get(0);
        // The year was not registered, so it stays null.
        assertEquals(Arrays.asList("Singer", "Album", null), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void missingOrUntaggedFileGivesNull() throws Exception {
        // The device's decoder refuses a missing file.
        String missing = "/sdcard/Music/missing.mp3";
        // The retriever throws for this path when it is given as the data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing),
                new IllegalArgumentException("no file"));
        finish(new FileTrackInfoTask(tagListener).execute(missing));
        finish(new FileTrackInfoTask(tagListener).execute("/sdcard/Music/untagged.mp3"));
        // Both the refused file and a path with no registered tags give the listener null, not an
        // empty TrackInfo.
        assertEquals(Arrays.asList(null, null), calls);
    }
}
