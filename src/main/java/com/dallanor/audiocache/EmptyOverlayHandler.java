/*
 * OverlayHandler that never shows anything. It reports itself unavailable, refuses every activity,
 * and declines both view creation and attachment.
 */
package com.dallanor.audiocache;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class EmptyOverlayHandler extends OverlayHandler {
    @Override
    protected final int getLayoutId() {
        // Android never assigns 0 as a resource id, so neither id returned here names a real
        // layout or container.
        return 0;
    }

    @Override
    protected final int getContainerId() {
        return 0;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean canShow(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean onViewCreated(final Activity activity, final View view) {
        return false;
    }

    @Override
    public final boolean attach(Activity activity, ViewGroup parent, ViewGroupHolder holder) {
        return false;
    }
}
