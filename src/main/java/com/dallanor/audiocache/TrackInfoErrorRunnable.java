/*
 * Ends a track info lookup whose descriptor failed. It closes the progress dialog, clears the
 * pending item and task on Audio60946, and logs an analytics event labelled as a descriptor error.
 */
package com.dallanor.audiocache;

/**
 * Fallback when the descriptor fails. Dialog 2 opens showing only the item's title and description, with
 * every other field blank.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(final Audio60946 audio60946, final AudioItem audioItem) {
        audio = audio60946;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio60946.DIALOG_GETTING_TRACK_INFO);
        Audio60946.clearTrackInfoItem(audio);
        Audio60946.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio60946.resetTrackInfoScroll(audio);
        // DialogCancelListener and DialogClickListener reset this flag when the dialog is
        // dismissed.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio60946.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio60946 audio;
    final AudioItem item;
}
