/*
 * Keeps a self-reposting Runnable on the main looper's Handler. start notifies onProgressRunning
 * and posts the first update one second later; each update calls onProgressUpdated and posts
 * itself again, and stop removes the pending update and notifies onProgressStopped.
 */
package com.dallanor.audiocache;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells its listener once a second from start() until stop().
 */
public final class ProgressIndicator {
	public interface ProgressListener {
		void onProgressUpdated(ProgressIndicator caller);

		void onProgressRunning(ProgressIndicator caller);

		void onProgressStopped(ProgressIndicator caller);
	}

	private static final long INTERVAL_MILLIS = 1000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ProgressListener listener;
	private final Runnable update = new Runnable() {
		@Override
		public void run() {
			listener.onProgressUpdated(ProgressIndicator.this);
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public ProgressIndicator(ProgressListener listener) {
		this.listener = listener;
	}

	public void start() {
		// Removing first keeps a repeated start from running two update chains.
		handler.removeCallbacks(update);
		listener.onProgressRunning(this);
		handler.postDelayed(update, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(update);
		listener.onProgressStopped(this);
	}
}
