package com.dallanor.audiocache;

import android.app.IntentService;
import android.content.Intent;

public class FileDownloader extends IntentService {
	public FileDownloader() { super("FileDownloader"); }
	@Override protected void onHandleIntent(Intent intent) { }
}
