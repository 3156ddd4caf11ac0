package com.dallanor.audiocache;

/**
 * Kind of player the screens use.
 */
public enum PlayerType {
	STREAM
}
