package com.dallanor.audiocache;

/**
 * Player states; AudioService broadcasts the constant names in extra.STATE.
 */
public enum PlaybackState {
	Preparing,
	Playing,
	Paused,
	Stopped
}
