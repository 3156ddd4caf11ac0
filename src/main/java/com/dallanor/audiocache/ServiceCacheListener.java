package com.dallanor.audiocache;

/**
 * Broadcasts the status changes of the service's cache map.
 */
public class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		service.broadcastStatus(uri, status);
	}
}
