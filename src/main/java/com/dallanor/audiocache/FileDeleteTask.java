package com.dallanor.audiocache;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread, then tells the callback if it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (deleted) {
			callback.onDeleted();
		}
	}
}
