package com.dallanor.audiocache;

/**
 * Fallback when the descriptor fails. Dialog 2 opens showing only the item's title and path, with
 * every other field blank.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(final Audio60946 audio60946, final AudioItem audioItem) {
        audio = audio60946;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.showPausedMetadataTitle();
        audio.releaseMediaMetadataTask();
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoPath = item.getPath();
        audio.removePausedMetadataTitle();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio60946 audio;
    final AudioItem item;
}
