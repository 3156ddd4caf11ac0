package com.dallanor.audiocache;

/**
 * Repeat modes; stored by name under REPEAT_MODE.
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
