/*
 * Click listener for any button of the track info dialog; each click clears the activity's
 * showingTrackInfo flag, so later checks see the dialog as closed.
 */
package com.dallanor.audiocache;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener
{
    final Audio61067 audio;
    
    DialogClickListener2(final Audio61067 activity)
    {
        audio = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // Reset dialog visibility flag
        audio.showingTrackInfo = false;
    }
}
