package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.media.AudioManager;

/** Asks the system for audio focus for an AudioService and tells it when the focus changes. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(Context context, AudioService service) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	/** @return true when the focus is granted */
	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			service.onFocusChanged(AudioService.AudioFocus.Focused);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			service.onFocusChanged(AudioService.AudioFocus.NoFocusCanDuck);
		} else {
			service.onFocusChanged(AudioService.AudioFocus.NoFocusNoDuck);
		}
	}
}
