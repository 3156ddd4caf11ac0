/*
 * Clears showingTrackInfo on Audio60946 when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package com.dallanor.audiocache;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    DialogCancelListener(final Audio60946 audio60946) {
        audio = audio60946;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }

    final Audio60946 audio;
}
