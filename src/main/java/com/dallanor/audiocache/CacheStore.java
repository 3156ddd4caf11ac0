package com.dallanor.audiocache;

/**
 * The audio cache: one entry per URI with its file path, size, state and whether it finished.
 */
public interface CacheStore {
	CacheItem getItem(String uri);
	String getCacheFolder();
	void setListener(CacheListener listener);
	void setSize(String uri, int size);
	void setStatusAt(String uri, int time, CacheState status);
	void setStatus(String uri, CacheState status);
	void setPath(String uri, String path);
	void setFinished(String uri, boolean finished);
	boolean isTracked(String uri);
	boolean isCached(String uri);
	CacheState getStatus(String uri);
	String getPath(String uri);
	String getFileName(String uri);
	String getTempPath(String uri);
}
