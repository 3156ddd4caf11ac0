/*
 * Posted to the loader's handler when an icon is already cached. It reads the drawable from the
 * cache again at run time and passes it to the request's callback.
 */
package com.dallanor.audiocache;

import android.graphics.drawable.Drawable;

final class CachedDrawableDelivery implements Runnable {
    CachedDrawableDelivery(final IconLoadWorker worker, final IconRequest request) {
        this.worker = worker;
        this.request = request;
    }

    @Override
    public final void run() {
        if (request.callback != null) {
            Drawable drawable = worker.owner.cache.getDrawable(request.id);

            // The cache can return null by the time this runs, and then the callback is skipped.
            if (drawable != null) {
                request.callback.onLoaded(drawable);
            }
        }
    }

    final IconLoadWorker worker;
    final IconRequest request;
}
