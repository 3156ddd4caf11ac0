/*
 * DrawableCallback that sets the loaded drawable on an ImageView only while the view still carries
 * the expected Integer tag. The view is held softly.
 */
package com.dallanor.audiocache;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class TaggedImageCallback implements DrawableCallback {
    private final SoftReference<ImageView> viewRef;
    private final int tagId;

    public TaggedImageCallback(final ImageView view, final int tagId) {
        viewRef = new SoftReference<ImageView>(view);
        this.tagId = tagId;
    }

    @Override
    public final void onLoaded(Drawable drawable) {
        ImageView imageView = viewRef.get();

        if (imageView != null) {
            Object tag = imageView.getTag();

            // A view retagged from 3 to 7 before the load ends ignores the drawable for 3, so a
            // stale result never replaces the current one.
            if (tag != null && tag instanceof Integer) {
                Integer id = (Integer) tag;

                if (id.intValue() == tagId) {
                    // Clearing the tag marks the load as done, so a second delivery for the same
                    // id is ignored.
                    imageView.setTag(null);
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }
}
