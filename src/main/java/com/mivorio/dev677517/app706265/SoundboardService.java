/*
 * A service that turns incoming intents into playback commands on the AudioService base class.
 * onStartCommand matches each intent's action against the action strings defined here and calls
 * the matching base method. The playback event hooks are empty, so this service adds no reaction
 * to those events. It requests audio focus for the music stream only when it does not already hold
 * it. START_NOT_STICKY is returned.
 */
package com.mivorio.dev677517.app706265;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    public SoundboardService() {
    }

    /**
     * onStartCommand compares incoming actions against these strings, so an intent that sends a
     * command must use exactly these values.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev677517.app706265.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev677517.app706265.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev677517.app706265.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev677517.app706265.soundboard.action.SKIP";
    }

    @Override
    public final String getPrevAction() {
        return "com.mivorio.dev677517.app706265.soundboard.action.REWIND";
    }

    /**
     * Left empty, so resume, completion, pause, error, URL and track-load events cause no extra
     * work in this subclass.
     */
    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackError() {}

    @Override
    protected final void onTrackUrlChanged(String trackUrl) {}

    @Override
    protected final void onTrackLoaded(String trackName, long duration) {
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getNotificationRequestCode() {
        return 2;
    }

    @Override
    final void updateFocusState() {
        // Skips the request when focus is already held or no helper exists. If the request fails,
        // audioFocus keeps its previous value.
        if(audioFocus != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final void playFromStart(Intent intent) {
        // Restart from the beginning when already playing
        if (playbackState == PlaybackState.Playing && player != null) {
            // A player without SEEK_TO support is not rewound and goes straight to the base call.
            if (player.supports(MediaPlayerWrapper.Capability.SEEK_TO))
                player.seekTo(0);
        }
        super.playFromStart(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Sets the state and notification before startPlayer. The notification text is the
        // now-playing text followed by the localized "playing" label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, but START_NOT_STICKY is still returned.
        if(intent != null) {
            String action = intent.getAction();
            // Calling equals on the constant means a null action matches no branch. Unrecognised
            // actions fall through and do nothing.
            if (getPlayAction().equals(action)) {
                playFromStart(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev677517.app706265.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.mivorio.dev677517.app706265.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev677517.app706265.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY asks the system not to recreate the service after it is killed unless
        // new intents are pending.
        return START_NOT_STICKY;
    }
}
