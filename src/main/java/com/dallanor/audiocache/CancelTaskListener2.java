/*
 * Cancel listener that, when a track-info task is pending, cancels it with interruption, clears
 * the task and pending item, and removes dialog 3.
 */
package com.dallanor.audiocache;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener
{
    final Audio61067 audio;
    
    CancelTaskListener2(final Audio61067 activity)
    {
        audio = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // With no task set, a cancel does nothing.
        if (audio.trackInfoTask != null)
        {
            audio.trackInfoTask.cancel(true);
            audio.trackInfoTask = null;
            audio.pendingItem = null;
            audio.removeDialog(3);
        }
    }
}
