/*
 * Clears showingTrackInfo on Audio60946 when any button of its dialog is pressed; the button id is
 * ignored.
 */
package com.dallanor.audiocache;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    DialogClickListener(final Audio60946 audio60946) {
        audio = audio60946;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        audio.showingTrackInfo = false;
    }

    final Audio60946 audio;
}
