/*
 * Runnable that copies the playback service's current position into the seek bar and the time
 * label, then reposts after one second while the service reports playing, so the loop ends once
 * playback stops.
 */
package com.dallanor.audiocache;

final class ProgressUpdater2 implements Runnable
{
    final Audio61067 audio;
    
    ProgressUpdater2(final Audio61067 activity)
    {
        audio = activity;
    }
    
    @Override
    public final void run()
    {
        // Without a service or seek bar, nothing is updated and no repost is scheduled.
        if (audio.audioService != null)
        {
            if (audio.seekBar != null)
            {
                final int pos = audio.audioService.getCurrentPosition();
                // A position of -1 still goes to the seek bar, but the label shows 0:00.
                if (pos != -1)
                {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime(TimeFormat.format(pos));
                }
                else
                {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime("0:00"); //$NON-NLS-1$
                }
                // Keep updating once a second while playing
                if (audio.audioService.isPlaying())
                {
                    // Reposts the activity's progressUpdater field, not necessarily this instance.
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000);
                }
            }
        }
    }
}
