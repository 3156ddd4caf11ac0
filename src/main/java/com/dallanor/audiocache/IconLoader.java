/*
 * Shared state for loading icons from the activity_000_icons typed array. It holds the
 * pending-request list, a DrawableCache, a handler for results, and weak references to the context
 * and the TypedArray. IconLoadWorker reads this state on the loader's thread. reloadArray recycles
 * the array and obtains it again when the weak reference has lost it.
 */
package com.dallanor.audiocache;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader {
    /**
     * The Handler binds to the constructing thread's Looper, so the loader must be built on a
     * thread that has one, such as the main thread. Results are delivered there.
     */
    final Handler handler = new Handler();
    final IconLoadWorker worker = new IconLoadWorker(this);
    WeakReference<Context> contextRef = null;
    WeakReference<TypedArray> arrayRef = null;
    final DrawableCache cache;
    final ArrayList<IconRequest> pendingRequests;
    private int iconArrayId = 0;
    Thread thread;

    IconLoader(final DrawableCache cache, final Context context) {
        thread = new Thread(worker);
        this.cache = cache;
        pendingRequests = new ArrayList<IconRequest>();
        iconArrayId = R.array.activity_000_icons;
        contextRef = new WeakReference<Context>(context);
        Resources resources = context.getResources();

        if (resources != null) {
            arrayRef = new WeakReference<TypedArray>(resources.obtainTypedArray(R.array.activity_000_icons));
        }
    }

    public final void recycleArray() {
        if (arrayRef != null) {
            // Only an array that can still be reached through the weak reference is recycled.
            TypedArray typedArray = arrayRef.get();

            if (typedArray != null) {
                typedArray.recycle();
            }
        }

    }

    public final void reloadArray(final Resources resources) {
        recycleArray();

        if (resources != null) {
            arrayRef = new WeakReference<TypedArray>(resources.obtainTypedArray(iconArrayId));
        }
    }
}
