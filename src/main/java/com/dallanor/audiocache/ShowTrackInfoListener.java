/*
 * Builds the track info dialog from an item's stream status. The song playing is appended to the
 * title. The shoutcast text lists online state, listeners, peak, maximum and bitrate. Artist,
 * album and year stay blank on this path. It then opens DIALOG_TRACK_INFO and logs an analytics
 * event.
 */
package com.dallanor.audiocache;

final class ShowTrackInfoListener implements StreamCallback {
    ShowTrackInfoListener(final Audio60946 audio60946, final AudioItem audioItem) {
        audio = audio60946;
        item = audioItem;
    }

    @Override
    public final void onInfoReady(final StreamStatus streamStatus) {
        audio.removeDialog(Audio60946.DIALOG_GETTING_TRACK_INFO);
        Audio60946.clearTrackInfoItem(audio);

        // The empty status is compared by identity, so only that exact instance counts as empty.
        // Both null and empty fall back to the plain title and a blank stream text.
        if (streamStatus != null && streamStatus != StreamStatus.empty()) {
            String newline = System.getProperty("line.separator");

            if (streamStatus.getCurrentSong().length() > 0) {
                // With title "Radio" and song "Song A", the result is "Radio", a blank line, then
                // "Song A".
                audio.trackInfoTitle = item.getTitle() + newline + newline + streamStatus.getCurrentSong();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            // Any non-zero status counts as online.
            String status = streamStatus.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline);
            String listeners = audio.getString(R.string.metadata_current_listeners, streamStatus.getCurrentListeners(), streamStatus.getUniqueListeners());
            String peak = audio.getString(R.string.metadata_peak_listeners, streamStatus.getPeakListeners());
            String max = audio.getString(R.string.metadata_max_listeners, streamStatus.getMaxListeners());
            String bitrate = audio.getString(R.string.metadata_bitrate, streamStatus.getBitrate());
            // Each part goes on its own line, separated by the platform line separator.
            audio.trackInfoShoutcast = status + newline + listeners + newline + peak + newline + max + newline + bitrate;
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        Audio60946.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio60946.clearTrackInfoTask(audio);
        audio.showDialog(Audio60946.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }

    final Audio60946 audio;
    final AudioItem item;
}
