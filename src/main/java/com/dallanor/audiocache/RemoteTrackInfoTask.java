package com.dallanor.audiocache;

import android.os.AsyncTask;

public class RemoteTrackInfoTask extends AsyncTask<String, Void, String> implements TrackInfoTask {
	public RemoteTrackInfoTask(OnICYRequestCompleted callback) { }
	@Override protected String doInBackground(String... urls) { return null; }
}
