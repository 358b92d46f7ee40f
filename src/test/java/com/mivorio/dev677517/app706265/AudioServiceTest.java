/*
 * Robolectric tests that drive the playback services by calling onStartCommand with action
 * intents, idling the main looper, and then checking the services' state, their notification and
 * the broadcasts they sent. setUp makes every shadow media player report a 1000 ms track and fail
 * on any call made in a wrong state. It also registers a receiver that collects the five broadcast
 * actions in delivery order, which lastState and the error checks read back. The tests cover a
 * bound client, the soundboard service under each repeat mode, URL playback and player errors,
 * audio focus, and the interstitial receiver.
 */
package com.mivorio.dev677517.app706265;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the soundboard service's actions; the tests append PLAY, PAUSE, SKIP, REWIND or
     * URL to it.
     */
    private static final String SB = "com.mivorio.dev677517.app706265.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, oldest first, so the last element is the most
     * recent broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Every track lasts 1 s; a player used in a wrong state fails the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With ASSERT, the shadow throws as soon as the service calls the player in a state that
        // doesn't allow that call.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev677517.app706265.broadcast." + name);
        }
        // An intent matches only if each of its categories is in the filter, so listing DEFAULT
        // also lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Two asset tracks: index 0 is "Rain" (rain.wav) and index 1 is "Waves" (waves.wav). The
     * repeat mode is set on the built playlist's field.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist playlist = new Playlist.PlaylistBuilder("Audio226019/playlist_706265_677517_226019", "Sounds")
                .addTracks(new String[] {"rain.wav", "waves.wav"}, new String[] {"Rain", "Waves"},
                        new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    /**
     * The playlist is set right after onCreate and before any start command, so every action
     * already has tracks to act on.
     */
    private static <T extends AudioService> T create(Class<T> type, Playlist playlist) {
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * The service's return value is checked on each call. Idling the main looper afterwards runs
     * the work the service posted, such as preparing the player and sending broadcasts, before the
     * caller asserts.
     */
    private void start(Service service, String action, int index) {
        Intent intent = new Intent(action, null, service, service.getClass()).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every collected broadcast and keeps the EXTRA_STATE of the last STATE_CHANGED one;
     * returns null if none was sent.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) state = intent.getStringExtra(AudioService.EXTRA_STATE);
        }
        return state;
    }

    @Test
    public void boundPageReadsAndDrivesThePlaybackOfItsPlaylist() {
        AudioService service = create(AudioService.class, playlist(Playlist.RepeatMode.OFF));
        Intent bind = new Intent("com.mivorio.dev677517.app706265.audio.action.START", null, app, AudioService.class);
        // Robolectric's bindService doesn't run a service, so the shadow is told which binder to
        // hand back for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
        final AudioService[] bound = new AudioService[1];
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to its service, so the client ends up with the very
                // instance created above.
                bound[0] = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper and only runs once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        AudioService client = bound[0];
        assertSame(service, client);

        // Track 1 is "Waves". Advancing the clock 400 ms leaves the 1000 ms track at position 400.
        start(service, client.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Playing", lastState());
        assertEquals("Waves", client.getNowPlayingText());
        assertEquals(1000, client.getDuration());
        assertEquals(400, client.getPosition());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 3 shows the title followed by the state in parentheses.
        assertEquals("Waves (playing)", shadowOf(shadowOf(notifications).getNotification(3)).getContentText());
        client.seekTo(700);
        shadowOf(Looper.getMainLooper()).idle();
        // A seek is reported in a broadcast whose EXTRA_SEEK_POSITION holds the new position.
        assertEquals(700, broadcasts.get(broadcasts.size() - 1).getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
        assertEquals(700, client.getPosition());

        // Kept so the test can show that resuming after a pause reuses this player instead of
        // creating a new one.
        MediaPlayerWrapper player = service.player;
        start(service, client.getPauseAction(), 0);
        assertEquals("Paused", lastState());
        assertFalse(player.isPlaying());
        start(service, client.getPlayAction(), 1);
        assertTrue(client.isPlaying());
        assertSame(player, service.player);

        // After a stop the text is empty and the position is -1, not 0.
        start(service, client.getStopAction(), 0);
        assertEquals("Stopped", lastState());
        assertEquals("", client.getNowPlayingText());
        assertEquals(-1, client.getPosition());

        // A null intent and another service's action do nothing.
        broadcasts.clear();
        // A null intent still returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
        // The base AudioService doesn't handle a soundboard action: nothing is broadcast and it
        // stays stopped.
        start(service, SB + "PLAY", 0);
        assertTrue(broadcasts.isEmpty());
        assertTrue(client.isStopped());
    }

    @Test
    public void soundboardMovesThroughThePlaylistUnderEachRepeatMode() {
        // expected index after: the last track ends, skip from the last, rewind from the first (-1 = stopped)
        int[][] expected = {{-1, -1, 0}, {1, 0, 1}, {0, 0, 1}};
        // For each mode, track 1 (the last) plays for 1100 ms, which is past its 1000 ms end. The
        // three checks then follow the matching row of expected, read by the mode's ordinal.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = playlist(mode);
            SoundboardService service = create(SoundboardService.class, playlist);
            int[] want = expected[mode.ordinal()];
            start(service, SB + "PLAY", 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // A -1 row entry means playback stopped at the end; any other value means it moved on
            // and kept playing.
            assertEquals(mode.name(), want[0] == -1 ? "Stopped" : "Playing", service.getPlaybackState().name());
            assertEquals(mode.name(), want[0], playlist.getCurrentIndex());
            // Playing track 1 again makes the following SKIP start from the last track.
            start(service, SB + "PLAY", 1);
            start(service, SB + "SKIP", 0);
            assertEquals(mode.name(), want[1], playlist.getCurrentIndex());
            assertEquals(mode.name(), want[1] != -1, service.isPlaying());
            // Playing track 0 makes the following REWIND start from the first track.
            start(service, SB + "PLAY", 0);
            start(service, SB + "REWIND", 0);
            assertEquals(mode.name(), want[2], playlist.getCurrentIndex());
            assertEquals(playlist.getItem(want[2]).title, service.getNowPlayingText());
        }
    }

    @Test
    public void soundboardPlaysAUrlAndReportsPlayerErrors() {
        SoundboardService service = create(SoundboardService.class, playlist(Playlist.RepeatMode.OFF));
        // The URL action carries the stream address as the intent's data rather than as a track
        // index.
        service.onStartCommand(new Intent(SB + "URL", Uri.parse("http://127.0.0.1:1/live"), service, SoundboardService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // The error message is built as "url: player error what (extra)", here with what = 1 and
        // extra = -1004, and the service ends up stopped.
        shadowOf(service.player).invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertTrue(error.getAction().endsWith("ERROR"));
        assertEquals("http://127.0.0.1:1/live: player error 1 (-1004)", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("Stopped", lastState());

        // Makes the shadow's setDataSource throw for this address. The message then becomes "url:
        // " followed by the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/gone"), new IOException("refused"));
        service.onStartCommand(new Intent(SB + "URL", Uri.parse("http://127.0.0.1:1/gone"), service, SoundboardService.class), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:1/gone: refused", broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }

    @Test
    public void lostFocusPausesUntilItComesBackUnlessTheUserOrAPageSaysNotToStart() {
        SoundboardService service = create(SoundboardService.class, playlist(Playlist.RepeatMode.OFF));
        start(service, SB + "PLAY", 0);
        // The listener is taken from the last focus request the service made while starting
        // playback.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses playback and a later gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // After the user pauses, a focus gain no longer restarts playback.
        start(service, SB + "PAUSE", 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        start(service, SB + "PLAY", 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Turning auto-start off during a transient loss keeps playback paused when focus comes
        // back.
        service.setAutoStart(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void interstitialReceiverKeepsTheItemPlaybackPausedOn() {
        // The receiver and its static fields outlive the test, so the finally block unregisters it
        // and clears currentItem for later tests.
        InterstitialHelperBase.registerReceiver(app);
        try {
            // While this flag is set, PLAY leaves currentItem unset; PAUSE records the playing
            // item (waves.wav) and clears the flag.
            InterstitialHelperBase.awaitingCurrentItem = true;
            SoundboardService service = create(SoundboardService.class, playlist(Playlist.RepeatMode.OFF));
            start(service, SB + "PLAY", 1);
            assertNull(InterstitialHelperBase.currentItem);
            start(service, SB + "PAUSE", 0);
            assertEquals("waves.wav", InterstitialHelperBase.currentItem.url);
            assertFalse(InterstitialHelperBase.awaitingCurrentItem);
        } finally {
            InterstitialHelperBase.unregisterReceiver(app);
            InterstitialHelperBase.currentItem = null;
        }
    }
}
