package com.dallanor.audiocache;

/**
 * Receives the tags read by MetadataTask or RemoteInfoTask, on the main thread.
 */
public interface MetadataCallback {
	void onMetadata(TrackMetadata metadata);
}
