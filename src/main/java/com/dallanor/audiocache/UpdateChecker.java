package com.dallanor.audiocache;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the update server check: it is not rebuilt here, and the call only writes a log line.
 */
public final class UpdateChecker {
	private UpdateChecker() {
	}

	public static void check(Activity activity) {
		Log.d("UpdateChecker", "check " + activity.getClass().getSimpleName());
	}
}
