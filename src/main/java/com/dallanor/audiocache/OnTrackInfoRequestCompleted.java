package com.dallanor.audiocache;

/**
 * Audio61067's track info callback; the tags arrive through onMetadata, which then completes the request.
 */
public interface OnTrackInfoRequestCompleted extends MetadataCallback {
	void onTrackInfoRequestCompleted(boolean canceled);
}
