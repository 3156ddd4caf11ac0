package com.dallanor.audiocache;

import android.os.AsyncTask;

public class RemoteInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {
	public RemoteInfoTask(MetadataCallback callback) { }
	@Override protected TrackMetadata doInBackground(String... urls) { return null; }
}
