package com.dallanor.audiocache;

final class MediaMetadataCallback implements MetadataCallback {
    MediaMetadataCallback(final Audio60946 audio60946, final AudioItem audioItem) {
        audio = audio60946;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.showPausedMetadataTitle();
        audio.trackInfoTitle = item.getTitle();

        // Null metadata leaves artist, album and year blank. Title and path always come from the
        // item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Stream statistics do not apply to extracted metadata, so they are cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoPath = item.getPath();
        audio.removePausedMetadataTitle();
        audio.showingTrackInfo = true;
        audio.releaseMediaMetadataTask();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio60946 audio;
    final AudioItem item;
}
