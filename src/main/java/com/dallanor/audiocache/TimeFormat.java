package com.dallanor.audiocache;

/**
 * Formats a position or duration in milliseconds as the screens show it: "m:ss", or "h:mm:ss" from one
 * hour on.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
