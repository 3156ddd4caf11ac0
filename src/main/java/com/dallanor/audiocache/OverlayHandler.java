package com.dallanor.audiocache;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service's overlay: an ad view attached to a screen. The ad service is not rebuilt
 * here; EmptyOverlayHandler is the only kind, and it shows nothing.
 */
public abstract class OverlayHandler {
	protected abstract int getLayoutId();

	protected abstract int getContainerId();

	protected abstract boolean isAvailable();

	public abstract boolean canShow(Activity activity);

	protected abstract boolean onViewCreated(Activity activity, View view);

	public abstract boolean attach(Activity activity, ViewGroup parent, ViewGroupHolder holder);
}
