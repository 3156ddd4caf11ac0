package com.dallanor.audiocache;

import android.widget.Toast;

/**
 * Display a toast (error)
 */
final class TrackInfoToastRunnable implements Runnable
{
    final Audio61067 audio;
    
    TrackInfoToastRunnable(final Audio61067 activity)
    {
        audio = activity;
    }
    
    @Override
    public final void run()
    {
        // Remove progress dialog
        audio.removeDialog(3);

        // This path only dismisses the progress dialog and shows a toast; showingTrackInfo is left
        // untouched.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
