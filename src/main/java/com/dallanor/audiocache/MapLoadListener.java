package com.dallanor.audiocache;

/**
 * Broadcasts the status changes of a cache map loaded by AudioCacheLoader.
 */
public class MapLoadListener implements CacheListener {
	private final AudioCacheLoaderReceiver receiver;

	public MapLoadListener(AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		receiver.service.broadcastStatus(uri, status);
	}
}
