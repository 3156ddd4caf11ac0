package com.dallanor.audiocache;

/**
 * Receives the ICY stream title read by RemoteTrackInfoTask, on the main thread.
 */
public interface OnICYRequestCompleted {
	void onICYRequestCompleted(boolean canceled, String streamTitle, String streamUrl);
}
