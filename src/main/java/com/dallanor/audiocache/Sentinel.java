/*
 * Marker type whose only constructor is package-private, so only this package can create
 * instances.
 */
package com.dallanor.audiocache;

public final class Sentinel {
    Sentinel() {
    }
}
