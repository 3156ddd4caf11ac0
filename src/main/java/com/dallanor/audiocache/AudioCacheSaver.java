/*
 * Runs as an IntentService, so save requests are handled one at a time on a worker thread. Each
 * entry is written with the keys AudioCacheLoader reads back, and the status is stored by name.
 */
package com.dallanor.audiocache;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the extra.AUDIO_CACHE map as JSON to the file extra.FILENAME in the app's files folder,
 * one object per URI, and broadcasts SAVED or ERROR with that file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.dallanor.mor3ba.extra.FILENAME");
		// When this extra is absent, map is null and map.items throws NullPointerException, which
		// the catch below does not take.
		AudioCacheMap map = intent.getParcelableExtra("com.dallanor.mor3ba.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
				CacheItem item = e.getValue();
				json.put(e.getKey(), new JSONObject().put("path", item.path).put("size", item.size)
						.put("status", item.status.name()).put("finished", item.finished));
			}
			// FileOutputStream truncates an existing file, so each save replaces the whole map
			// rather than adding to it.
			FileOutputStream out = new FileOutputStream(new File(getFilesDir(), name));
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			// A failed JSON build or write is reported only through the ERROR action; no message
			// is attached.
			result = "ERROR";
		}
		Intent i = new Intent("com.dallanor.mor3ba.AudioCacheSaver.broadcast." + result);
		// setPackage keeps the result inside this app.
		i.setPackage(getPackageName());
		i.putExtra("com.dallanor.mor3ba.extra.FILENAME", name);
		sendBroadcast(i);
	}
}
