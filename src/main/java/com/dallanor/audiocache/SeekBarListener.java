/*
 * Passes user drags on the seek bar to the audio service and keeps the time label in step with the
 * thumb.
 */
package com.dallanor.audiocache;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    SeekBarListener(final Audio60946 audio60946) {
        audio = audio60946;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set in code, as ProgressUpdater does, arrives with fromUser false and is
        // ignored, so it never triggers a seek.
        if (fromUser && audio.audioService != null) {
            // Seeking happens only while the service is playing this activity's playlist; the
            // label updates either way.
            if (audio.isServicePlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }

            Audio60946.showCurrentTime(audio, Audio60946.formatTime(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }

    final Audio60946 audio;
}
