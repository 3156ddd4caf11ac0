package com.dallanor.audiocache;

import android.os.AsyncTask;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public FileDeleteTask(DeleteCallback callback) { }
	@Override protected Boolean doInBackground(String... paths) { return false; }
}
