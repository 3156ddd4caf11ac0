/*
 * Applies the playlist manager's results to the Audio61067 screen. A new current playlist from
 * Audio61067_PlaylistManager replaces the activity's list and keeps the activity's repeat mode and
 * play order. It is handed to the bound audio service only when that service held no playlist or
 * held the old one. A failed load starts an expansion, and the EXPANDED or ERROR_EXPANDING
 * broadcast that follows hides the refresh indicator.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61067_PlaylistManagerReceiver extends BroadcastReceiver
{
	/**
	 * The screen whose fields and methods every branch reads and changes. It is set once in the
	 * constructor.
	 */
	final Audio61067 activity;

	public Audio61067_PlaylistManagerReceiver(Audio61067 activity)
	{
		this.activity = activity;
	}

    /**
     * LOADED and EXPANDED both replace the activity's playlist, reapply the stored modes, sync the
     * service, and rebind the adapter. Only LOADED saves the list again. NOT_LOADED falls back to
     * expanding.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    { 
		String action = intent.getAction();
		
		if("com.dallanor.mor3ba.Audio61067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced, so the comparison is against the
			// previous list.
			boolean playerUpdatePending = activity.audioService != null 
					&& (activity.audioService.getPlaylist() == null 
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
	
			// The modes come from the activity and overwrite whatever newList carried, so a reload
			// keeps the user's settings.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playMode = activity.getPlaylistMode();
			Playlist newList = Audio61067_PlaylistManager.getCurrentPlaylist();
			
			// With no current playlist nothing changes in this branch, not even the seek bar.
			if(newList != null)
			{
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playMode);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.bindListAdapter(activity.getListView());
				
				activity.updateIndicators();
				
				activity.savePlaylist();
				
				// A service bound to another playlist is left alone. commitPlaylist runs after
				// setPlaylist so the new list takes the service's state and points at the loaded
				// track.
				if(playerUpdatePending)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.commitPlaylist();
				}

				activity.updateSeekBar();
	        
				// updateSeekBar runs first; the indicator is then stopped only when this screen's
				// list is the one paused in the service.
				if(activity.audioService != null && activity.isPlaylistActive()
						&& activity.audioService.getState() == PlaybackState.Paused)
				{
					activity.stopProgressIndicator();
				}
			}
		}
		else if("com.dallanor.mor3ba.Audio61067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			activity.expandPlaylist();
		}
		else if("com.dallanor.mor3ba.Audio61067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean playerUpdatePending = activity.audioService != null 
					&& (activity.audioService.getPlaylist() == null 
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
	
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playMode = activity.getPlaylistMode();
			Playlist newList = Audio61067_PlaylistManager.getCurrentPlaylist();
			
			if(newList != null)
			{
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playMode);
				
				activity.syncServicePlaylist(activity.playlist);

				activity.bindListAdapter(activity.getListView());
				
				activity.updateIndicators();
				
				if(playerUpdatePending)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.commitPlaylist();
				}
			}

			// Runs even when newList is null, so the indicator never stays on after an expansion
			// finishes.
			activity.hideRefreshIndicator();
		}
		else if("com.dallanor.mor3ba.Audio61067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if("com.dallanor.mor3ba.Audio61067.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// A missing status extra skips the switch entirely.
			String status = intent.getStringExtra("com.dallanor.mor3ba.PlaylistManager.extra.STATUS");
			
			if(status != null)
			{
				// An unknown status name makes valueOf throw IllegalArgumentException. Only
				// ERROR_EXPANDING has an effect, which is hiding the refresh indicator.
				PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
	
				switch(newStatus)
				{
					case ERROR_EXPANDING:
						activity.hideRefreshIndicator();
						break;
						
					default:
						break;						
				}
			}
		}
    }
}
