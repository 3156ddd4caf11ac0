/*
 * Scrolls a ScrollView to audio.trackInfoScrollY. The offset is read when the task runs, so a post
 * made before layout still uses the latest saved value.
 */
package com.dallanor.audiocache;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
    ScrollToRunnable(final Audio60946 audio60946, final ScrollView scrollView) {
        audio = audio60946;
        scroll = scrollView;
    }

    @Override
    public final void run() {
        scroll.scrollTo(0, audio.trackInfoScrollY);
    }

    final ScrollView scroll;
    final Audio60946 audio;
}
