package com.dallanor.audiocache;

/**
 * Stand-in, with OverlayHandler, for the ad service: what an overlay is attached with.
 */
public final class ViewGroupHolder {
}
