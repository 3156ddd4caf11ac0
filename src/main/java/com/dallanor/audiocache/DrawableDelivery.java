/*
 * Runnable that passes a freshly decoded drawable to the request's callback on the handler's
 * thread. It carries the drawable itself, so unlike CachedDrawableDelivery it needs no cache read.
 * A null callback makes it a no-op.
 */
package com.dallanor.audiocache;

import android.graphics.drawable.Drawable;

final class DrawableDelivery implements Runnable {
    final IconLoadWorker worker;
    final IconRequest request;
    final Drawable drawable;

    DrawableDelivery(final IconLoadWorker worker, final IconRequest request, final Drawable drawable) {
        this.worker = worker;
        this.request = request;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        if (request.callback != null) {
            request.callback.onLoaded(drawable);
        }
    }
}
