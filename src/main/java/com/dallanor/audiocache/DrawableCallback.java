/*
 * Receives a loaded drawable; the loader's deliveries call it on the IconLoader handler's thread.
 */
package com.dallanor.audiocache;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {
    void onLoaded(Drawable drawable);
}
