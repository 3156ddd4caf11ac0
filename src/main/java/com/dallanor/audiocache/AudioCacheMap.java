package com.dallanor.audiocache;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map of URI to CacheItem. A setter on an unknown URI adds its entry. The
 * listener hears of every status change. The cache folder is the same for every map and is named
 * by AudioCacheService through init.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static String folder = "";

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	private CacheListener listener;

	public AudioCacheMap() {
	}

	/** Puts the cache folder in the app's files folder. */
	static void init(Context context) {
		folder = new File(context.getFilesDir(), "cache").getPath();
	}

	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public String getCacheFolder() {
		return folder;
	}

	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	public void setSize(String uri, int size) {
		entry(uri).size = size;
	}

	/** Sets the stored size (the play position) and the status together. */
	public void setStatusAt(String uri, int time, CacheState status) {
		setSize(uri, time);
		setStatus(uri, status);
	}

	public void setStatus(String uri, CacheState status) {
		CacheItem item = entry(uri);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	public void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	public void setFinished(String uri, boolean finished) {
		entry(uri).finished = finished;
	}

	public boolean isTracked(String uri) {
		return items.containsKey(uri);
	}

	public boolean isCached(String uri) {
		return getItem(uri).finished;
	}

	public CacheState getStatus(String uri) {
		return getItem(uri).status;
	}

	public String getPath(String uri) {
		return getItem(uri).path;
	}

	/** A hash of the URI, then its last path segment if it has one. */
	public String getFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		return Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "");
	}

	public String getTempPath(String uri) {
		return new File(folder, getFileName(uri)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.size);
			dest.writeString(item.status.name());
			dest.writeInt(item.finished ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.size = in.readInt();
				item.status = CacheState.valueOf(in.readString());
				item.finished = in.readInt() != 0;
			}
			return map;
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
