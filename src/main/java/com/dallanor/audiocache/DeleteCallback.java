package com.dallanor.audiocache;

/**
 * After FileDeleteTask removed a cached file: the entry is no longer finished, it is READY as
 * AudioCacheService.deleteItem leaves an entry whose file is gone, and DELETED is broadcast.
 */
public class DeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onDeleted() {
		service.setFinished(uri, false);
		service.setStatus(uri, CacheState.READY);
		service.broadcastDeleted(uri, path);
	}
}
