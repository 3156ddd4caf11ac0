/*
 * Background loop of IconLoader that drains owner.pendingRequests. A request whose drawable is
 * already cached is answered with a CachedDrawableDelivery. Any other request is decoded from the
 * icon TypedArray, stored in the cache and answered with a DrawableDelivery. All results go
 * through the owner's handler, so callbacks never run on the worker thread.
 */
package com.dallanor.audiocache;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoadWorker implements Runnable {
    @Override
    public final void run() {
        // Runs of this worker are serialised on its own monitor.
        synchronized (this) {
            while (owner.pendingRequests.size() > 0) {
                // Taking index 0 serves requests in queue order; the loop ends when the list is
                // empty, and null entries are skipped.
                IconRequest request = owner.pendingRequests.remove(0);

                if (request != null) {
                    // A hit needs both checks, because getDrawable can still return null for a
                    // contained id; LruDrawableCache, for example, does so once its context is
                    // gone.
                    if (owner.cache.containsDrawable(request.id) && owner.cache.getDrawable(request.id) != null) {
                        owner.handler.post(new CachedDrawableDelivery(this, request));
                        continue;
                    }

                    Context context = null;
                    TypedArray typedArray = null;

                    if (owner.contextRef != null) {
                        context = owner.contextRef.get();
                    }

                    if (owner.arrayRef != null) {
                        typedArray = owner.arrayRef.get();
                    }

                    // The array is held weakly and may have been collected. It can be rebuilt only
                    // while the context is still alive.
                    if (typedArray == null && context != null) {
                        owner.reloadArray(context.getResources());

                        if (owner.arrayRef != null) {
                            typedArray = owner.arrayRef.get();
                        }
                    }

                    // The id must be at least 0, below 16777215 and inside the array. With a
                    // 10-entry array, ids 0 to 9 load and id 10 is skipped.
                    if (context != null && typedArray != null && request != null && request.id >= 0 && request.id < 16777215 && request.id < typedArray.length()) {
                        try {
                            // An entry that is not a drawable resource throws NotFoundException,
                            // and that request gets no callback.
                            Drawable drawable = typedArray.getDrawable(request.id);

                            if (drawable != null) {
                                // The drawable is cached before it is delivered, so later requests
                                // for the same id take the cached path.
                                owner.cache.putDrawable(request.id, drawable);
                                owner.handler.post(new DrawableDelivery(this, request, drawable));
                            }
                        } catch (Resources.NotFoundException e) {
                        }
                    }
                }
            }

        }
    }

    IconLoadWorker(final IconLoader owner) {
        this.owner = owner;
    }

    final IconLoader owner;
}
