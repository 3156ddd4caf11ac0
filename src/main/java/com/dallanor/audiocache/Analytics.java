package com.dallanor.audiocache;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service the screens report to: it is not rebuilt here, and each call only
 * writes a log line.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void init(Activity activity) {
		Log.d(TAG, "init " + activity.getClass().getSimpleName());
	}

	public static void startSession(Activity activity, String name) {
		Log.d(TAG, "start session " + name);
	}

	public static void endSession(Activity activity) {
		Log.d(TAG, "end session " + activity.getClass().getSimpleName());
	}

	public static void trackEvent(String category, String action, String label) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label);
	}

	public static void logEvent(String category, String action, String label) {
		Log.d(TAG, "log " + category + "/" + action + "/" + label);
	}

	public static void trackScreen(String name) {
		Log.d(TAG, "screen " + name);
	}
}
