package com.dallanor.audiocache;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoadWorker implements Runnable {
    @Override
    public final void run() {
        // Locks this worker, so only one run drains the queue at a time.
        synchronized (this) {
            while (owner.pendingRequests.size() > 0) {
                IconRequest request = (IconRequest) owner.pendingRequests.remove(0);

                if (request != null) {
                    // On a cache hit, the delivery re-reads the cache on the handler's thread
                    // instead of decoding the drawable again.
                    if (owner.cache.containsDrawable(request.id) && owner.cache.getDrawable(request.id) != null) {
                        CachedDrawableDelivery cdd = new CachedDrawableDelivery(this, request);
                        owner.handler.post(cdd);
                        continue;
                    }

                    Context context = null;
                    TypedArray typedArray = null;

                    if (owner.contextRef != null) {
                        context = (Context) owner.contextRef.get();
                    }

                    if (owner.arrayRef != null) {
                        typedArray = (TypedArray) owner.arrayRef.get();
                    }

                    // The array was collected, so it is reloaded from the context's resources
                    // before use.
                    if (typedArray == null && context != null) {
                        owner.reloadArray(context.getResources());

                        if (owner.arrayRef != null) {
                            typedArray = (TypedArray) owner.arrayRef.get();
                        }
                    }

                    // The id must be 0 to 16777214 and below the array length. Requests outside
                    // that range get no callback.
                    if (context != null && typedArray != null && request != null && request.id >= 0 && request.id < 16777215 && request.id < typedArray.length()) {
                        try {
                            Drawable drawable = typedArray.getDrawable(request.id);

                            if (drawable != null) {
                                // Cached before posting, so later requests for the same id hit the
                                // cache.
                                owner.cache.putDrawable(request.id, drawable);
                                DrawableDelivery dd = new DrawableDelivery(this, request, drawable);
                                owner.handler.post(dd);
                            }
                        } catch (Resources.NotFoundException e) {
                        }
                    }
                }
            }

        }
    }

    private IconLoadWorker(final IconLoader owner) {
        this.owner = owner;
    }

    IconLoadWorker(final IconLoader owner, byte b) {
        this(owner);
    }

    final IconLoader owner;
}
