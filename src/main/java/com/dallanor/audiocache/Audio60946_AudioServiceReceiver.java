/*
 * Turns audio service broadcasts into UI updates on Audio60946, but only while the service holds
 * that activity's playlist. State changes switch the play and pause buttons, start or stop the
 * progress ticker, reset or refresh the seek bar and redraw the list. Position, now-playing text
 * and error broadcasts update the seek bar, time and title.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio60946_AudioServiceReceiver extends BroadcastReceiver {
	final Audio60946 activity;
	public Audio60946_AudioServiceReceiver(Audio60946 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts about another playlist are ignored entirely.
		if (!activity.isServicePlayingPlaylist()) {
			return;
		}
		if ("com.dallanor.mor3ba.broadcast.STATE_CHANGED".equals(action)) {
			String serviceState = 
				intent.getStringExtra("com.dallanor.mor3ba.extra.STATE");
			if (serviceState == null) {
				return;
			}
			PlaybackState state;
			try {
				// Unknown state names are dropped instead of throwing.
				state = PlaybackState.valueOf(serviceState);
			} catch (IllegalArgumentException e) {
				return;
			}
			switch (state) {
			case Paused:
				Audio60946.setPlayPauseButtons(activity, false);
				Audio60946.stopProgress(activity);
				break;
			case Playing:
				Audio60946.isStateLoggingEnabled();
				activity.updateSeekBar();
				Audio60946.setPlayPauseButtons(activity, true);
				Audio60946.startProgress(activity);
				break;
			case Stopped:
				Audio60946.resetSeekBar(activity);
				Audio60946.setPlayPauseButtons(activity, false);
				Audio60946.stopProgress(activity);
				// Clear the title unless it already shows "No track".
				if ((activity.statusText != null) && 
						(!activity.statusText.equals(activity.getString(R.string.no_track)))) {
					activity.setTrackTitle("");
				}
				break;
			// Preparing shows the pause button early and zeroes the position while the track
			// loads.
			case Preparing:
				 {
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					Audio60946.setPlayPauseButtons(activity, true);
					Audio60946.startProgress(activity);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					Audio60946.showCurrentTime(activity, "0:00");
					break;
				}
			default:
				break;
			}
			// Reached only after a known state, so row icons follow the playback state.
			BaseAdapter adapter = ((BaseAdapter)activity.getListAdapter());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.dallanor.mor3ba.broadcast.POSITION_CHANGED".equals(action)) {
			if (activity.seekBar != null) {
				int positionMillis = 
					intent.getIntExtra("com.dallanor.mor3ba.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(positionMillis);
				Audio60946.showCurrentTime(activity, Audio60946.formatTime(positionMillis));
			} else {
				Audio60946.isPositionLoggingEnabled();
			}
		} else if ("com.dallanor.mor3ba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			Audio60946.isTextLoggingEnabled();
			String nowPlayingText = 
				intent.getStringExtra("com.dallanor.mor3ba.extra.NOW_PLAYING_TEXT");
			// Empty text becomes the no-track string; while stopped, any other text blanks the
			// title unless it already reads no-track.
			if (nowPlayingText == null || nowPlayingText.length() == 0) {
				nowPlayingText = activity.getString(R.string.no_track);
			} else if (activity.audioService != null && 
					activity.audioService.getState() == PlaybackState.Stopped) {
				if ((activity.statusText != null) && 
						(!activity.statusText.equals(activity.getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
			}
			activity.setTrackTitle(nowPlayingText);
		} else if ("com.dallanor.mor3ba.broadcast.TRACK_CHANGED".equals(action)) {
		} else if ("com.dallanor.mor3ba.broadcast.ERROR".equals(action)) {
			String message = 
				intent.getStringExtra("com.dallanor.mor3ba.extra.ERROR_MESSAGE");
			if (message != null) {
				activity.setTrackTitle(message);
			}
		}
	}
}
