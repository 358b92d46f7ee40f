package com.mivorio.dev677517.app706265;

/**
 * The playback service. So far only its playback states, which a Playlist records.
 */
public class AudioService {

	public enum PlaybackState {Preparing, Playing, Paused, Stopped}
}
