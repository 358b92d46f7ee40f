/*
 * Runs SetRingtoneService synchronously with an intent that carries a track, its asset folder and
 * a ringtone kind. The outcome is read from the last broadcast the application sent. For an asset
 * track, the test checks that the service copies the bytes into the public folder for that kind
 * and inserts a media row that flags only that kind. It also checks that the service makes the new
 * row the device default. An asset that cannot be opened, or a file url that the server answers
 * with 404, must yield the ERROR broadcast instead.
 */
package com.mivorio.dev677517.app706265;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void legacyMediaStore() {
        // Robolectric's FakeMediaProvider refuses _data as a scoped-storage device does; the app
        // targets SDK 28 (legacy storage), so the resolver's plain recording stands for the store.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /**
     * Builds the intent from the "Rain" item, the folder "Audio226019" and the ringtone type, then
     * runs the service to completion on the test thread. It returns the action of the newest
     * broadcast, which must carry CATEGORY_DEFAULT.
     */
    private String setAsSound(String url, AudioItem.Source source, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Rain", "", url, source));
        intent.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.AUDIO_FOLDER", "Audio226019");
        intent.putExtra("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work directly, so every insert and broadcast has
        // happened by the time the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts pile up across calls within a test, so only the last one belongs to this
        // call.
        Intent result = sent.get(sent.size() - 1);
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        return result.getAction();
    }

    @Test
    public void assetTrackBecomesDefaultSoundOfEachKind() throws Exception {
        byte[] asset;
        // The expected bytes come from the same folder and name that the intent passes,
        // "Audio226019" and "rain.wav".
        try (InputStream in = app.getAssets().open("Audio226019/rain.wav")) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // The three kinds run in turn against one resolver, so the i-th insert statement belongs
        // to kind i.
        for (int i = 0; i < types.length; i++) {
            assertEquals("com.mivorio.dev677517.app706265.SetRingtoneService.RINGTONE_SET",
                    setAsSound("rain.wav", AudioItem.Source.ASSET, types[i]));
            List<ShadowContentResolver.InsertStatement> inserts =
                    shadowOf(app.getContentResolver()).getInsertStatements();
            ContentValues values = inserts.get(i).getContentValues();
            for (int f = 0; f < flags.length; f++) {
                // Of the three flags, only the one for the current kind may be true; for example,
                // on the alarm round (i = 2) IS_RINGTONE and IS_NOTIFICATION must be false.
                assertEquals(flags[f], f == i, values.getAsBoolean(flags[f]));
            }
            assertEquals("Rain", values.getAsString(MediaStore.MediaColumns.TITLE));
            File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
            // The copy must sit directly in the public folder for its kind and must match the
            // asset byte for byte.
            assertEquals(Environment.getExternalStoragePublicDirectory(dirs[i]), copy.getParentFile());
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            // the resolver numbers its inserts 1, 2, 3
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void unreadableTrackSendsError() {
        // A name with no matching asset still ends with a broadcast, ERROR rather than
        // RINGTONE_SET.
        assertEquals("com.mivorio.dev677517.app706265.SetRingtoneService.ERROR",
                setAsSound("missing.wav", AudioItem.Source.ASSET, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void fileTrackTheServerAnswers404ForSendsErrorAndSetsNothing() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("com.mivorio.dev677517.app706265.SetRingtoneService.ERROR", setAsSound("http://127.0.0.1:"
                    + server.getAddress().getPort() + "/bells.wav", AudioItem.Source.FILE, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // The server is stopped in finally, so it shuts down even when the assertion fails.
            server.stop(0);
        }
        // After the failed download, no notification default was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
