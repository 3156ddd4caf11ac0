package com.dallanor.audiocache;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads extra.FROM_URI over HTTP to extra.TO_PATH, one request at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A response whose MIME type is listed in
 * extra.UNACCEPTABLE_MIME_TYPES is refused. A CANCEL for the running URI stops its copy.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.dallanor.mor3ba.FileDownloader.action.CANCEL";

	/**
	 * The URI of the last CANCEL. onStartCommand sets it on the main thread while onHandleIntent
	 * reads it on the worker thread.
	 */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	/** A CANCEL reaches onHandleIntent only after the download it stops, so it is taken here. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUri = intent.getStringExtra("com.dallanor.mor3ba.extra.FROM_URI");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getAction() != null) {
			return;// CANCEL was handled in onStartCommand
		}
		String from = intent.getStringExtra("com.dallanor.mor3ba.extra.FROM_URI");
		String to = intent.getStringExtra("com.dallanor.mor3ba.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.dallanor.mor3ba.extra.AUTOPLAY", false);
		String accept = intent.getStringExtra("com.dallanor.mor3ba.extra.ACCEPT_HEADER");
		ArrayList<String> refused = intent.getStringArrayListExtra("com.dallanor.mor3ba.extra.UNACCEPTABLE_MIME_TYPES");
		cancelledUri = null;
		File file = new File(to);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + from);
			}
			String type = connection.getContentType();
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
				throw new IOException("Refused MIME type " + type + " for " + from);
			}
			send("DOWNLOADING", from, to, autoplay, null);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while (!from.equals(cancelledUri) && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (from.equals(cancelledUri)) {
				file.delete();
				send("CANCELLED", from, to, autoplay, null);
			} else {
				send("DOWNLOADED", from, to, autoplay, null);
			}
		} catch (IOException e) {
			file.delete();
			send("ERROR", from, to, autoplay, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Broadcasts to this app only, as AudioCacheService's receivers are not exported. */
	private void send(String what, String from, String to, boolean autoplay, String error) {
		Intent i = new Intent("com.dallanor.mor3ba.FileDownloader.broadcast." + what);
		i.setPackage(getPackageName());
		i.putExtra("com.dallanor.mor3ba.extra.FROM_URI", from);
		i.putExtra("com.dallanor.mor3ba.extra.TO_PATH", to);
		i.putExtra("com.dallanor.mor3ba.extra.AUTOPLAY", autoplay);
		i.putExtra("com.dallanor.mor3ba.extra.ERROR_MESSAGE", error);
		sendBroadcast(i);
	}
}
