package com.dallanor.audiocache;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service's activity tracking: it is not rebuilt here, and each call only
 * writes a log line, except launch, which still runs the IntentStarter it is given.
 */
public final class ActivityTracker {
	private static final String TAG = "ActivityTracker";

	private ActivityTracker() {
	}

	public static void init() {
		Log.d(TAG, "init");
	}

	public static void launch(Activity activity, IntentStarter starter) {
		Log.d(TAG, "launch from " + activity.getClass().getSimpleName());
		starter.run();
	}

	public static void activityCreated(Activity activity) {
		Log.d(TAG, "created " + activity.getClass().getSimpleName());
	}

	public static void activityStarted(Activity activity) {
		Log.d(TAG, "started " + activity.getClass().getSimpleName());
	}

	public static void activityResumed(Activity activity) {
		Log.d(TAG, "resumed " + activity.getClass().getSimpleName());
	}

	public static void activityPaused(Activity activity) {
		Log.d(TAG, "paused " + activity.getClass().getSimpleName());
	}

	public static void activityStopped(Activity activity) {
		Log.d(TAG, "stopped " + activity.getClass().getSimpleName());
	}

	public static void activityDestroyed(Activity activity) {
		Log.d(TAG, "destroyed " + activity.getClass().getSimpleName());
	}

	public static void restarted() {
		Log.d(TAG, "restarted");
	}

	public static void backPressed(Activity activity) {
		Log.d(TAG, "back pressed in " + activity.getClass().getSimpleName());
	}
}
