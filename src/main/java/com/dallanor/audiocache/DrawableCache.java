/*
 * Stores and looks up drawables keyed by an integer icon id; LruDrawableCache implements it.
 */
package com.dallanor.audiocache;

import android.graphics.drawable.Drawable;

public interface DrawableCache {
    boolean containsDrawable(int id);

    Drawable getDrawable(int id);

    void putDrawable(int id, Drawable drawable);
}
