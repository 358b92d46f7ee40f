package com.mivorio.dev677517.app706265;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service. Pages bind it, hand it their playlist and drive it with action intents
 * (play the track at TRACK_INDEX, pause, next, previous, stop). Each track gets its own player;
 * what happens is told by broadcast (category DEFAULT): STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR. While a track is loaded the service runs in
 * the foreground with a notification showing the now-playing text.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	enum AudioFocus {NoFocusNoDuck, NoFocusCanDuck, Focused}

	private static final String PREFIX = "com.mivorio.dev677517.app706265.";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "playback";
	private static final float DUCK_VOLUME = 0.1f;

	/** Track a play intent without TRACK_INDEX plays. */
	public int startIndex;
	AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
	AudioFocusHelper focusHelper;
	PlaybackState playbackState = PlaybackState.Stopped;
	MediaPlayerWrapper player;

	private Playlist playlist;
	private AudioItem currentItem;											//!< The track loaded last
	private String nowPlayingText = "";
	private int playerType;
	/** Set by a pause for lost audio focus: the track plays on by itself when the focus comes back. */
	private boolean autoStart;
	private NotificationManager notificationManager;

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPrevAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	protected void onPlaybackResumed() {
	}

	protected void onPlaybackComplete() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackError() {
	}

	protected void onTrackUrlChanged(String trackUrl) {
	}

	protected void onTrackLoaded(String trackName, long duration) {
	}

	/** Id of the notification. */
	int getNotificationId() {
		return 3;
	}

	/** Request code of the notification's intent. */
	int getNotificationRequestCode() {
		return 4;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(getApplicationContext(), this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		focusHelper.abandonFocus();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
			}
		}
		return START_NOT_STICKY;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/** A track is loaded in the player: playing or paused. */
	boolean hasTrack() {
		return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	/** @return the position in ms, -1 without a track */
	int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** @return the duration in ms, -1 without a track */
	int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	void seekTo(int position) {
		if (hasTrack() && player.supports(MediaPlayerWrapper.Capability.SEEK_TO)) {
			player.seekTo(position);
			sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** The loaded track is played over the network. */
	boolean isStreaming() {
		return hasTrack() && currentItem.isStream();
	}

	void updateFocusState() {
		if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			audioFocus = AudioFocus.Focused;
		}
	}

	/**
	 * Plays the playlist's track at TRACK_INDEX (startIndex without it). When that track is the one
	 * loaded, a paused track resumes and a playing one plays on.
	 */
	void playFromStart(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			playlist.setCurrentIndex(index);
			if (hasTrack() && AudioItem.isSameTrack(item, currentItem)) {
				currentItem = item;
				if (playbackState == PlaybackState.Paused) {
					resume();
				}
			} else {
				playTrack(item);
			}
		}
	}

	/**
	 * Pauses a playing track. A pause asked for by the user waits for play; any other pause (lost
	 * audio focus) plays on by itself when the focus comes back, unless setAutoStart(false) came
	 * in between.
	 */
	void pause(boolean byUser) {
		if (playbackState == PlaybackState.Playing) {
			if (player.isPlaying()) {
				player.pause();
			}
			autoStart = !byUser;
			setPlaybackState(PlaybackState.Paused);
			onPlaybackPaused();
			updateNotification(nowPlayingText);
		}
	}

	void pauseIfPlaying() {
		pause(false);
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			resume();
		}
	}

	/** Plays the next track; past the last one that is the first, or nothing under RepeatMode.OFF. */
	void skip() {
		if (playlist != null) {
			playlist.advance(Playlist.AddReason.MANUAL);
			playCurrent();
		}
	}

	/** Plays the previous track. */
	void rewind() {
		if (playlist != null) {
			playlist.previous();
			playCurrent();
		}
	}

	void stop() {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		setNowPlayingText("");
		focusHelper.abandonFocus();
		audioFocus = AudioFocus.NoFocusNoDuck;
		stopForeground(true);
		stopSelf();
	}

	/** Plays the intent's data URL as a stream, outside the playlist. */
	void playFromUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			playTrack(new AudioItem(url, "", url, AudioItem.Source.STREAM));
		}
	}

	/** Sets the state and broadcasts it with the player type and the current track. */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
	}

	void updateNotification(String text) {
		notificationManager.notify(getNotificationId(), buildNotification(text));
	}

	/** Starts the prepared or paused player, at a low volume while another app ducks it; without audio focus it pauses. */
	void startPlayer() {
		if (audioFocus == AudioFocus.NoFocusNoDuck) {
			pause(false);
		} else {
			float volume = audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f;
			player.setVolume(volume, volume);
			if (!player.isPlaying()) {
				player.start();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		onTrackLoaded(nowPlayingText, player.getDuration());
		updateNotification(playingText());
		startPlayer();
	}

	/** A playlist track is followed by the next one, or played again under RepeatMode.ONE_TRACK. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onPlaybackComplete();
		if (playlist == null || !AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
			stop();
		} else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			startPlayer();
		} else {
			skip();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		reportError(currentItem.url + ": player error " + what + " (" + extra + ")");
		return true;
	}

	/** Told by the focus helper when the audio focus changes. */
	void onFocusChanged(AudioFocus focus) {
		audioFocus = focus;
		if (playbackState == PlaybackState.Playing) {
			startPlayer();
		} else if (focus == AudioFocus.Focused && autoStart && playbackState == PlaybackState.Paused) {
			resume();
		}
	}

	private void resume() {
		updateFocusState();
		setPlaybackState(PlaybackState.Playing);
		onPlaybackResumed();
		updateNotification(playingText());
		startPlayer();
	}

	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item != null) {
			playTrack(item);
		} else {
			stop();
		}
	}

	/** Loads the track into a new player, which starts it once prepared (onPrepared). */
	private void playTrack(AudioItem item) {
		releasePlayer();
		currentItem = item;
		updateFocusState();
		player = new MediaPlayerWrapper(item.source.isLive());
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder.length() == 0 ? item.url : playlist.folder + "/" + item.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.url);
			}
		} catch (IOException e) {
			reportError(item.url + ": " + e.getMessage());
			return;
		}
		onTrackUrlChanged(item.url);
		setPlaybackState(PlaybackState.Preparing);
		startForeground(getNotificationId(), buildNotification(nowPlayingText));
		player.prepareAsync();
	}

	private void reportError(String message) {
		onPlaybackError();
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		stopForeground(true);
		sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private String playingText() {
		return nowPlayingText + " (" + getString(R.string.audio_notification_playing) + ")";
	}

	private Notification buildNotification(String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, getNotificationRequestCode(), launch, 0));
		}
		return builder.build();
	}

	private static Intent broadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}
}
