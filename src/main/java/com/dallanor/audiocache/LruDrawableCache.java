/*
 * DrawableCache backed by Picasso's LruCache, which keeps bitmaps. Each drawable stored is reduced
 * to a Bitmap; non-bitmap drawables are painted onto a new canvas first. Each bitmap read back is
 * wrapped in a new BitmapDrawable using the resources of the weakly held context.
 */
package com.dallanor.audiocache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements DrawableCache {
    private final LruCache lruCache;
    private WeakReference<Context> contextRef = null;

    public LruDrawableCache(final Context context) {
        lruCache = new LruCache(context);
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public final Drawable getDrawable(int id) {
        // Keys are Integer.toString(id), so id 42 is stored and read as "42". put, get and
        // contains must all use this form.
        Bitmap b = lruCache.get(Integer.toString(id));
        Context context = null;
        Resources resources = null;

        if (contextRef != null && (context = contextRef.get()) != null) {
            resources = context.getResources();
        }

        // Each call wraps the same cached bitmap in a new BitmapDrawable, so callers share no
        // drawable state such as bounds. Without a live context the result is null, even when the
        // bitmap is cached.
        return b != null && resources != null ? new BitmapDrawable(resources, b) : null;
    }

    @Override
    public final void putDrawable(final int id, final Drawable drawable) {
        Bitmap b = null;

        if (drawable instanceof BitmapDrawable) {
            b = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Render non-bitmap drawables into a bitmap of at least 1x1 pixels.
            int width = drawable.getIntrinsicWidth();
            // Intrinsic sizes are -1 for drawables such as colours, and createBitmap rejects sizes
            // of zero or less, so both are clamped to 1. A 48 by -1 drawable becomes a 48 by 1
            // bitmap.
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            b = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // The bounds match the canvas, so the drawable fills the whole bitmap.
            drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
            drawable.draw(c);
        }

        if (b != null) {
            lruCache.set(Integer.toString(id), b);
        }
    }

    @Override
    public final boolean containsDrawable(int id) {
        // This is a full cache read, so under the LRU policy it also marks the entry as recently
        // used.
        return lruCache.get(Integer.toString(id)) != null;
    }
}
