/*
 * Moves the seek bar and current-time label to the service's playback position. While the service
 * is playing, it reposts audio.seekBarUpdater every second. Once playback stops, the chain ends.
 */
package com.dallanor.audiocache;

final class ProgressUpdater implements Runnable {
    ProgressUpdater(final Audio60946 audio60946) {
        audio = audio60946;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int position = audio.audioService.getCurrentPosition();

                // A position of -1 still goes to setProgress, but the label shows "0:00". Any
                // other position is rendered with formatTime.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    Audio60946.showCurrentTime(audio, Audio60946.formatTime(position));
                } else {
                    audio.seekBar.setProgress(position);
                    Audio60946.showCurrentTime(audio, "0:00");
                }

                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekBarUpdater, 1000L);
                }
            } else {
                // Without a seek bar, only the indicators are refreshed and nothing is reposted.
                Audio60946.updateIndicators(audio);
            }
        }
    }

    final Audio60946 audio;
}
