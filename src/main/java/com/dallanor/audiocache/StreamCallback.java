package com.dallanor.audiocache;

/**
 * Receives a live stream's server status read by InfoLoadTask, on the main thread.
 */
public interface StreamCallback {
	void onInfoReady(StreamStatus status);
}
