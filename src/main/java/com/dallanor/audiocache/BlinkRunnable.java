/*
 * Each run flips the track title view between visible and invisible, so repeated posting makes the
 * title blink.
 */
package com.dallanor.audiocache;

import android.view.View;

final class BlinkRunnable implements Runnable {
    BlinkRunnable(final Audio60946 audio60946) {
        audio = audio60946;
    }

    @Override
    public final void run() {
        if (audio.trackTitleView != null) {
            if (audio.blinkVisible) {
                audio.trackTitleView.setVisibility(View.VISIBLE);
            } else {
                audio.trackTitleView.setVisibility(View.INVISIBLE);
            }

            // blinkVisible holds the state for the next run. INVISIBLE keeps the view's layout
            // space, so nearby views do not shift.
            audio.blinkVisible = !audio.blinkVisible;
        }
    }

    final Audio60946 audio;
}
