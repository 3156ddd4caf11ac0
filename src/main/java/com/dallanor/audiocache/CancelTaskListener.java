/*
 * Cancel handler that applies only while a track info task exists. It cancels the task, clears the
 * task and item on Audio60946, and removes the progress dialog. removeDialog discards the managed
 * dialog, so it is created anew the next time it is shown.
 */
package com.dallanor.audiocache;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    CancelTaskListener(final Audio60946 audio60946) {
        audio = audio60946;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            Audio60946.clearTrackInfoTask(audio);
            Audio60946.clearTrackInfoItem(audio);
            audio.removeDialog(Audio60946.DIALOG_GETTING_TRACK_INFO);
        }
    }

    final Audio60946 audio;
}
