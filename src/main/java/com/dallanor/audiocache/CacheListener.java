package com.dallanor.audiocache;

/**
 * Told by the cache map when an entry's state changes.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheState status);
}
