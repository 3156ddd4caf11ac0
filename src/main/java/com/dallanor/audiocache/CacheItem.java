package com.dallanor.audiocache;

public class CacheItem {
	public static CacheItem empty() { return null; }
	public CacheState getState() { return null; }
	public boolean isFinished() { return false; }
}
