package com.dallanor.audiocache;

import android.os.AsyncTask;

public class InfoLoadTask extends AsyncTask<String, Void, StreamStatus> implements TrackInfoTask {
	public InfoLoadTask(StreamCallback callback) { }
	@Override protected StreamStatus doInBackground(String... urls) { return null; }
}
