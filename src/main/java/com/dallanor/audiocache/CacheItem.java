package com.dallanor.audiocache;

/**
 * One entry of the audio cache: where the file is, its stored size, its state and whether the
 * download finished.
 */
public class CacheItem {
	String path = "";
	int size;
	CacheState status = CacheState.NONE;
	boolean finished;

	/** A new entry with no file, for URIs the cache does not track. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheState getState() {
		return status;
	}

	public boolean isFinished() {
		return finished;
	}
}
