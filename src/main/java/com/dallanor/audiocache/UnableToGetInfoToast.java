package com.dallanor.audiocache;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
    UnableToGetInfoToast(final Audio60946 audio60946) {
        audio = audio60946;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio60946 audio;
}
