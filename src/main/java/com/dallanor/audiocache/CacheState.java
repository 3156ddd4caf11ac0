package com.dallanor.audiocache;

/**
 * State of one entry of the audio cache; broadcast by name in extra.STATUS.
 */
public enum CacheState {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
