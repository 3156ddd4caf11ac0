package com.dallanor.audiocache;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 */
public final class ProgressTicker {
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			action.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public ProgressTicker(Runnable action) {
		this.action = action;
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
