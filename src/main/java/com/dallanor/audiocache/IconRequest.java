/*
 * One icon load: the index into the icon array, the callback for the result, and the owning
 * loader.
 */
package com.dallanor.audiocache;

final class IconRequest {
    public int id;
    public DrawableCallback callback;
    final IconLoader loader;

    IconRequest(final IconLoader loader) {
        this.loader = loader;
    }
}
