package com.dallanor.audiocache;

import android.content.DialogInterface;

/**
 * Clears the showingTrackInfo flag when the info dialog is cancelled, for example by the back key.
 */
final class DialogCancelListener2 implements DialogInterface.OnCancelListener
{
    final Audio61067 audio;
    
    DialogCancelListener2(final Audio61067 activity)
    {
        audio = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // Reset dialog visibility flag
        audio.showingTrackInfo = false;
    }
}
