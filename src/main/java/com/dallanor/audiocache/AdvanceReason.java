package com.dallanor.audiocache;

/**
 * Why a playlist moves to another track: a user's request, or the end of the current track.
 */
public enum AdvanceReason {
	MANUAL,
	COMPLETED
}
