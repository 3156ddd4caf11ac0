package com.dallanor.audiocache;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity intent from the given activity when run.
 */
public final class IntentStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public IntentStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
