package com.dallanor.audiocache;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for playback services.
 */
final class PlaybackServiceConnection implements ServiceConnection
{
    final Audio61067 audio;
    
    /**
     * Holds the activity whose fields this connection fills in and whose UI it refreshes.
     */
    PlaybackServiceConnection(final Audio61067 activity)
    {
        audio = activity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder)
    {
        // Get the playback service from the local binder
        audio.audioService = (AudioService) ((LocalBinder) binder).getService();
        // The bound flag is set before updateSeekBar runs, so that call already sees
        // the service as bound.
        audio.serviceBound = true;
        audio.updateSeekBar();
        
        // If paused, show the notification
        if (audio.audioService.getState() == PlaybackState.Paused)
            audio.stopProgressIndicator();
        
        // Check if the current playlist is different from last used
        if (audio.playlist != null && audio.audioService != null)
        {
            // Get the playlist held by the service
            final Playlist playlist = audio.audioService.getPlaylist();
            // A null or empty service playlist means nothing is queued, so this activity's
            // playlist is handed over and playback starts.
            if (playlist == null || playlist.getTrackCount() == 0)
            {
                // Add contents to playlist and start playing
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.preparePlaylist();
                audio.audioService.attachContext(audio.getApplicationContext());
            }
            else
            {
                // When both lists have items, the service's list wins if they differ. If they
                // match, nothing is changed or restarted.
                if (audio.playlist.matches(playlist))
                {
                    // Use service playlist if it's different
                    audio.playlist = playlist;

                    // Make sure we're playing
                    audio.audioService.preparePlaylist();
                    audio.audioService.attachContext(audio.getApplicationContext());

                    // Sync the playlist adapter with the current playlist
                    final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    // The adapter can be null before the list is set up; the activity's playlist
                    // is still replaced.
                    if (adapter != null) adapter.setPlaylist(playlist);
                }
            }

            // Start cache downloader
            if (audio.pendingScroll)
            {
                // Try caching now
                audio.pendingScroll = false;
                
                // Refresh if needed
                audio.bindListAdapter(audio.getListView());
            }
        }
        
        // Refresh UI
        audio.updateIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
        // Only the flag is cleared here; audioService keeps its last reference, so a non-null
        // audioService does not imply a live binding.
        audio.serviceBound = false;
    }
}
