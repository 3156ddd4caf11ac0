package com.dallanor.audiocache;

/**
 * A running track info request; the screens keep it so it can be cancelled.
 */
public interface TrackInfoTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
