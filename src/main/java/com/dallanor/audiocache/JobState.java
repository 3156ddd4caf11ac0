package com.dallanor.audiocache;

/**
 * State of a background job such as a playlist load, save or expansion.
 */
public enum JobState {
	PENDING,
	RUNNING,
	DONE,
	FAILED,
	CANCELLED
}
