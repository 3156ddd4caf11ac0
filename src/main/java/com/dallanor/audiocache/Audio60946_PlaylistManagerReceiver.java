/*
 * Applies playlist manager results to Audio60946. A loaded or expanded playlist taken from the
 * manager replaces the activity's, gets the stored repeat mode and play order, is merged into the
 * service with applyPlaylist and is redrawn. A failed load starts an expansion, and an expansion
 * error hides the refresh spinner.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60946_PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio60946 activity;
	public Audio60946_PlaylistManagerReceiver(Audio60946 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dallanor.mor3ba.Audio60946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the activity playlist is replaced, so it compares the service with
			// the old playlist; a service with no playlist or the same one is switched to the new
			// copy below.
			boolean syncService = (activity.audioService != null && 
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = 
				activity.getRepeatMode();
			PlayOrder playlistMode = 
				activity.getPlaylistMode();
			Playlist playlist = Audio60946_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				Audio60946.applyPlaylist(activity, activity.playlist);
				Audio60946.updateList(activity, activity.getListView());
				Audio60946.updateIndicators(activity);
				// Only the load path writes the playlist back, since expansion already asked the
				// manager to save.
				activity.savePlaylist();
				if (syncService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.commitPlaylist();
				}
				Audio60946.isStateLoggingEnabled();
				activity.updateSeekBar();
				Audio60946.isPositionLoggingEnabled();
				if (activity.audioService != null && activity.isServicePlayingPlaylist() && 
						activity.audioService.getState() == PlaybackState.Paused) {
					// Keeps the ticker stopped when the service holds this playlist but is paused.
					Audio60946.stopProgress(activity);
				}
				Audio60946.isCacheLoggingEnabled();
			}
		} else if ("com.dallanor.mor3ba.Audio60946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved playlist, so the resource tracks are expanded instead.
			activity.expandPlaylist();
		} else if ("com.dallanor.mor3ba.Audio60946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean syncService = (activity.audioService != null && 
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = 
				activity.getRepeatMode();
			PlayOrder playlistMode = 
				activity.getPlaylistMode();
			Playlist playlist = Audio60946_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				Audio60946.applyPlaylist(activity, activity.playlist);
				Audio60946.updateList(activity, activity.getListView());
				Audio60946.updateIndicators(activity);
				if (syncService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.commitPlaylist();
				}
				Audio60946.isCacheLoggingEnabled();
			}
			// Runs whether or not a playlist came back, ending the spinner started by
			// expandPlaylist.
			activity.hideRefreshProgress();
		} else if ("com.dallanor.mor3ba.Audio60946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.dallanor.mor3ba.Audio60946.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = 
				intent.getStringExtra("com.dallanor.mor3ba.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				PlaylistStatus status = null;
				try {
					// Unknown status names count as no status; only ERROR_EXPANDING has an effect.
					status = PlaylistStatus.valueOf(statusText);
				} catch (IllegalArgumentException e) {
					status = null;
				}
				if (status != null) {
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
