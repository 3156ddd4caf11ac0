package com.dallanor.audiocache;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status from the status page /7.html on the stream URL's host and
 * port. Delivers StreamStatus.empty() when the server does not answer or the page holds no status.
 */
public class InfoLoadTask extends AsyncTask<String, Void, StreamStatus> implements TrackInfoTask {
	private static final int TIMEOUT = 5000;

	public InfoLoadTask(StreamCallback listener) {
		this.listener = listener;
	}

	@Override
	protected StreamStatus doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// A SHOUTcast server sends the status page only to browsers, others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				page.write(buffer, 0, count);
			}
			// The status line is the page's text: <html><body>3,1,7,100,5,128,Song</body></html>
			return new StreamStatus(page.toString("UTF-8").replaceAll("<[^>]*>", "").trim());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return StreamStatus.empty();
	}

	@Override
	protected void onCancelled() {
		// A cancelled task never calls back.
		listener = null;
	}

	@Override
	protected void onPostExecute(StreamStatus status) {
		if (!isCancelled() && listener != null) {
			listener.onInfoReady(status);
		}
	}

	private StreamCallback listener;
}
