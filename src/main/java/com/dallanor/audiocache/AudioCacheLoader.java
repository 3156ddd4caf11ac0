package com.dallanor.audiocache;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the map AudioCacheSaver wrote to the file extra.FILENAME and broadcasts LOADED with it in
 * extra.AUDIO_CACHE, or ERROR when the file cannot be read. A file not yet written loads as an
 * empty map, so that the service takes the file as its own and saves to it later.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.dallanor.mor3ba.extra.FILENAME");
		File file = new File(getFilesDir(), name);
		AudioCacheMap map = new AudioCacheMap();
		String result = "LOADED";
		try {
			if (file.exists()) {
				JSONObject json = new JSONObject(read(file));
				for (Iterator<String> uris = json.keys(); uris.hasNext();) {
					String uri = uris.next();
					JSONObject o = json.getJSONObject(uri);
					map.setPath(uri, o.getString("path"));
					map.setSize(uri, o.getInt("size"));
					map.setStatus(uri, CacheState.valueOf(o.getString("status")));
					map.setFinished(uri, o.getBoolean("finished"));
				}
			}
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent i = new Intent("com.dallanor.mor3ba.AudioCacheLoader.broadcast." + result);
		i.setPackage(getPackageName());
		i.putExtra("com.dallanor.mor3ba.extra.FILENAME", name);
		if (result.equals("LOADED")) {
			i.putExtra("com.dallanor.mor3ba.extra.AUDIO_CACHE", map);
		}
		sendBroadcast(i);
	}

	private static String read(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
