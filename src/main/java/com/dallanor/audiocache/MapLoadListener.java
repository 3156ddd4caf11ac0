package com.dallanor.audiocache;

public class MapLoadListener implements CacheListener {
	public MapLoadListener(AudioCacheLoaderReceiver receiver) { }
	@Override public void onStatusChanged(String uri, CacheState status) { }
}
