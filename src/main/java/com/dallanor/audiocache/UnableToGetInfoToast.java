/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched; the
 * track info dialog is not opened.
 */
package com.dallanor.audiocache;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
    UnableToGetInfoToast(final Audio60946 audio60946) {
        audio = audio60946;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio60946.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio60946 audio;
}
