package com.dallanor.audiocache;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();
	public AudioCacheMap() { }
	public CacheItem getItem(String uri) { return null; }
	public String getCacheFolder() { return null; }
	public void setListener(CacheListener listener) { }
	public void setSize(String uri, int size) { }
	public void setStatusAt(String uri, int time, CacheState status) { }
	public void setStatus(String uri, CacheState status) { }
	public void setPath(String uri, String path) { }
	public void setFinished(String uri, boolean finished) { }
	public boolean isTracked(String uri) { return false; }
	public boolean isCached(String uri) { return false; }
	public CacheState getStatus(String uri) { return null; }
	public String getPath(String uri) { return null; }
	public String getFileName(String uri) { return null; }
	public String getTempPath(String uri) { return null; }
	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel dest, int flags) { }
}
