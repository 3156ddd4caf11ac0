/*
 * Each run applies the activity's blinkVisible flag to its play indicator and then flips the flag,
 * so repeated runs alternate the indicator between visible and invisible.
 */
package com.dallanor.audiocache;

import android.view.View;

/**
 * Play indicator blinking.
 */
final class BlinkRunnable2 implements Runnable
{
    final Audio61067 audio;
    
    BlinkRunnable2(final Audio61067 activity)
    {
        audio = activity;
    }
    
    @Override
    public final void run()
    {
        // With no indicator view, the flag stays unchanged until a view exists.
        if (audio.playIndicator != null)
        {
            if (audio.blinkVisible)
            {
                audio.playIndicator.setVisibility(View.VISIBLE);
            }
            else
            {
                audio.playIndicator.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
