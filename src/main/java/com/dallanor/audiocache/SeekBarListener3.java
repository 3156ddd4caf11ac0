/*
 * Seek bar listener that reacts only to user drags, seeking the playback service when the playlist
 * is active and updating the time label to the dragged position.
 */
package com.dallanor.audiocache;

import android.widget.SeekBar;

/**
 * Seek listener for seek bar
 */
final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener
{
    final Audio61067 audio;
    
    SeekBarListener3(final Audio61067 activity)
    {
        audio = activity;
    }
    
    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        // Progress set by the progress updaters arrives with fromUser false and returns here.
        if (!fromUser) return;
        if (audio.audioService == null) return;
        // When the playlist is not active, only the label moves; the playback position stays
        // unchanged.
        if (audio.isPlaylistActive()) audio.audioService.seekTo(progress);
        audio.setCurrentTime(TimeFormat.format(progress));
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {}
}
