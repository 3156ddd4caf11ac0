package com.dallanor.audiocache;

public class DeleteCallback {
	public DeleteCallback(AudioCacheService service, String uri, String path) { }
}
