package com.dallanor.audiocache;

import android.content.DialogInterface;

/**
 * Clears the showingTrackInfo flag when the info dialog is cancelled, for example by the back key
 * or an outside touch.
 */
final class LegacyDialogCancelListener implements DialogInterface.OnCancelListener
{
    final Audio61067 audio;
    
    LegacyDialogCancelListener(final Audio61067 activity)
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
