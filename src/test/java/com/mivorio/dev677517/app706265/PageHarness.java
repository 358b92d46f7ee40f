package com.mivorio.dev677517.app706265;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a page as the app does: the home screen opens it, the services it starts run, the playback
 * service it binds connects, and this machine's server (port 8777, named in the page's tracks)
 * answers its remote playlist, its download and its station's status page from the stand-in
 * server's files in stubs/server.
 */
class PageHarness {
    /** Whether the station's status page is there; false answers 404. */
    boolean statusPage = true;
    /** How many times the remote playlists and the status page were fetched. */
    int playlistFetches, statusFetches;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    private final HttpServer server;
    ActivityController<? extends Activity> controller;

    PageHarness() throws IOException {
        server = HttpServer.create();
        // Another test run on this machine may hold the port for a while: wait for it.
        for (long end = System.currentTimeMillis() + 120000; ; ) {
            try {
                server.bind(new InetSocketAddress("localhost", 8777), 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                SystemClock.sleep(100);
            }
        }
        server.createContext("/", this::serve);
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Asset descriptors differ at each open: one name for all, so a test can give them tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Records media entries as a device with the storage rules of the app's target SDK does.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean status = path.equals("/7.html");
        playlistFetches += path.endsWith(".m3u") ? 1 : 0;
        statusFetches += status ? 1 : 0;
        File file = new File("stubs/server", path);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
        if (file.isFile() && (statusPage || !status)) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    void close() {
        server.stop(0);
    }

    /** Opens the page with that title from the home screen and runs what it starts. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(String title) throws Exception {
        Intent intent = HomeScreenTest.tap(title);
        controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().visible();
        runServices();
        return (T) controller.get();
    }

    /** Recreates the page as a rotation does. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T recreate() {
        controller.recreate();
        runServices();
        return (T) controller.get();
    }

    /** Runs the services started so far, and what they start in turn, until all is done. */
    void runServices() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (type.isInstance(audioService)) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    RecyclerView list() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Checks that the rows show the service's playlist in its order, its current track marked. */
    void assertRowsShowTheServicesList() {
        Playlist playlist = audioService.getPlaylist();
        RecyclerView list = list();
        assertEquals(playlist.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < playlist.size(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(playlist.getItem(i).title, text(row, R.id.row_title));
            assertEquals(playlist.getItem(i).isSameTrack(audioService.getCurrentItem()), row.isActivated());
        }
    }

    void tapRow(int index) {
        list().findViewHolderForAdapterPosition(index).itemView.performClick();
        runServices();
    }

    void click(int id) {
        controller.get().findViewById(id).performClick();
        runServices();
    }

    /** Opens a row's context menu, as a long press does, and picks the entry with that title. */
    void contextMenu(int index, int titleRes) {
        ContextMenu menu = new ContextMenuBuilder(controller.get());
        list().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(app.getString(titleRes))) {
                controller.get().onContextItemSelected(item);
                runServices();
                return;
            }
        }
        throw new AssertionError("no context entry " + app.getString(titleRes));
    }

    /** Picks an options menu entry as the toolbar does. */
    void menu(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        runServices();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The track title the page's controls show. */
    String title() {
        return text(controller.get().getWindow().getDecorView(), R.id.track_title);
    }

    /** The view of the track-info dialog. */
    static View trackInfo() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** The action of the last broadcast the app sent. */
    String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        runServices();
    }

    /** The user's switch for this app on the system's "modify system settings" screen. */
    void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Writes a picture of the page. */
    void screenshot(String file) throws IOException {
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
