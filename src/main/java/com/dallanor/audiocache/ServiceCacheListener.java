package com.dallanor.audiocache;

public class ServiceCacheListener implements CacheListener {
	public ServiceCacheListener(AudioCacheService service) { }
	@Override public void onStatusChanged(String uri, CacheState status) { }
}
