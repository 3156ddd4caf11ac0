package com.dallanor.audiocache;

import android.view.ViewGroup;

/**
 * Stand-in, with OverlayHandler, for the ad service: holds the container an overlay is attached to.
 */
public final class ViewGroupHolder {
	ViewGroup container;
}
