package com.dallanor.audiocache;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's current title: asks the stream for ICY metadata ("Icy-MetaData: 1"), skips
 * the icy-metaint audio bytes before the first metadata block and takes its StreamTitle='…'.
 * Delivers a null title when the stream does not answer or sends none.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, String> implements TrackInfoTask {
	private static final int TIMEOUT = 5000;
	private static final String TITLE_KEY = "StreamTitle='";

	public RemoteTrackInfoTask(OnICYRequestCompleted listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		streamUrl = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(streamUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Icy-MetaData", "1");
			int interval = connection.getHeaderFieldInt("icy-metaint", 0);
			if (interval > 0) {
				DataInputStream in = new DataInputStream(connection.getInputStream());
				in.readFully(new byte[interval]);
				// The length byte counts 16-byte units; the block is zero-padded text.
				byte[] block = new byte[in.readUnsignedByte() * 16];
				in.readFully(block);
				String metadata = new String(block, "UTF-8");
				int start = metadata.indexOf(TITLE_KEY);
				int end = metadata.indexOf("';", start + TITLE_KEY.length());
				if (start >= 0 && end >= 0) {
					return metadata.substring(start + TITLE_KEY.length(), end);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		// A cancelled task never calls back.
		listener = null;
	}

	@Override
	protected void onPostExecute(String streamTitle) {
		if (!isCancelled() && listener != null) {
			listener.onICYRequestCompleted(false, streamTitle, streamUrl);
		}
	}

	private OnICYRequestCompleted listener;
	private String streamUrl;
}
