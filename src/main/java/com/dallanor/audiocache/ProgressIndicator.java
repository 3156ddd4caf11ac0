package com.dallanor.audiocache;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Measures the time since start() and tells its listener once a second until stop().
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
	private long startTime;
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
		handler.removeCallbacks(update);
		startTime = SystemClock.elapsedRealtime();
		listener.onProgressRunning(this);
		handler.postDelayed(update, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(update);
		listener.onProgressStopped(this);
	}

	public long getElapsedTime() {
		return SystemClock.elapsedRealtime() - startTime;
	}
}
