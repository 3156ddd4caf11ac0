package com.dallanor.audiocache;

/**
 * Order in which a playlist plays its tracks; stored by name under PLAYLIST_MODE.
 */
public enum PlayOrder {
	SEQUENTIAL,
	SHUFFLE
}
