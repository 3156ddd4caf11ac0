package com.dallanor.audiocache;

/**
 * How a playlist's entries are turned into tracks; AUTOMATIC expands feeds when the playlist is built.
 */
public enum PlaylistLoadMode {
	AUTOMATIC
}
