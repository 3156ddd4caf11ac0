/*
 * Holds one shared Sentinel, created when this holder class is first initialised.
 */
package com.dallanor.audiocache;

final class SentinelHolder {
    public static final Sentinel INSTANCE = new Sentinel();
}
