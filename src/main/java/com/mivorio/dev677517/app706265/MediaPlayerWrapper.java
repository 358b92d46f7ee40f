package com.mivorio.dev677517.app706265;

import android.media.MediaPlayer;

/** The device's player for one track, knowing what that track allows: a live stream cannot seek. */
class MediaPlayerWrapper extends MediaPlayer {

	enum Capability {SEEK_TO}

	private final boolean live;

	MediaPlayerWrapper(boolean live) {
		this.live = live;
	}

	boolean supports(Capability capability) {
		return capability == Capability.SEEK_TO && !live;
	}
}
