/*
 * Runnable that scrolls the given ScrollView to the activity's scrollOffsetTop, read at run time
 * rather than at construction, so later changes to the offset apply.
 */
package com.dallanor.audiocache;

import android.widget.ScrollView;

/**
 * Scroll to the stored scroll position.
 */
final class ScrollToRunnable2 implements Runnable
{
    final Audio61067 owner;
    final ScrollView view;
    
    ScrollToRunnable2(final Audio61067 activity, final ScrollView scrollView)
    {
        owner = activity;
        view = scrollView;
    }
    
    @Override
    public final void run()
    {
        this.view.scrollTo(0, owner.scrollOffsetTop);
    }
}
