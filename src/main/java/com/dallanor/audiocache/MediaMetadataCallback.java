/*
 * Turns the TrackMetadata from a metadata task into the track info dialog. It closes the progress
 * dialog and clears the pending item. It fills the trackInfo fields of Audio60946 from the
 * metadata and the item, marks the info as showing, clears the task, opens DIALOG_TRACK_INFO and
 * logs an analytics event.
 */
package com.dallanor.audiocache;

final class MediaMetadataCallback implements MetadataCallback {
    MediaMetadataCallback(final Audio60946 audio60946, final AudioItem audioItem) {
        audio = audio60946;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        audio.removeDialog(Audio60946.DIALOG_GETTING_TRACK_INFO);
        Audio60946.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.getTitle();

        // Null metadata leaves artist, album and year blank. Title and description always come from the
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

        // TrackMetadata carries no stream status, so the shoutcast text is always blank on this
        // path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio60946.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio60946.clearTrackInfoTask(audio);
        // All fields are set before showDialog, so the dialog shows this track's values and not
        // those of an earlier one.
        audio.showDialog(Audio60946.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio60946 audio;
    final AudioItem item;
}
