/*
 * Binding callback that wires the audio service into Audio60946. It stores the service, marks it
 * bound and refreshes the seek bar and indicators. It then reconciles playlists and restarts
 * progress if playback is active. onServiceDisconnected only clears the bound flag.
 */
package com.dallanor.audiocache;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    AudioServiceConnection(final Audio60946 audio60946) {
        audio = audio60946;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audio.audioService = (AudioService) ((LocalBinder) binder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        Audio60946.updateIndicators(audio);

        // A paused service stops the progress ticking before the final startProgressIfActive call.
        if (audio.audioService.getState() == PlaybackState.Paused) {
            Audio60946.stopProgress(audio);
        }

        if (audio.playlist != null && audio.audioService != null) {
            Playlist pl = audio.audioService.getPlaylist();

            // An absent or empty service playlist is replaced by the activity's playlist. A
            // non-empty playlist that does not match is left alone, and the activity keeps its
            // own.
            if (pl == null || pl.getTrackCount() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.preparePlaylist();
                audio.audioService.attachContext(audio.getApplicationContext());
            } else if (audio.playlist.matches(pl)) {
                // Taking the service's instance puts the activity, the service and the list
                // adapter on one shared object.
                audio.playlist = pl;
                audio.audioService.preparePlaylist();
                audio.audioService.attachContext(audio.getApplicationContext());
                PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(pl);
                }
            }

            // A list update that was deferred until binding runs now, and its pending flag is
            // cleared first.
            if (audio.pendingSelectionScroll) {
                Audio60946.clearPendingSelectionScroll(audio);
                Audio60946.updateList(audio, audio.getListView());
            }
        }

        audio.startProgressIfActive();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.serviceBound = false;
    }

    final Audio60946 audio;
}
