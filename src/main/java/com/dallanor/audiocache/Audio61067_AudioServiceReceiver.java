/*
 * Reacts to AudioService broadcasts that Audio61067 registers in onStart, but only while that
 * activity's playlist is the one the service plays. State changes set the buttons, seek bar,
 * progress indicator and title, then redraw the rows; position changes move the seek bar;
 * now-playing text and error messages go to the title.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Receives playback broadcasts from the audio service. **/
public class Audio61067_AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity whose helpers and fields are updated, passed in by Audio61067 when it registers
	 * this receiver.
	 */
	final Audio61067 activity;
	
	public Audio61067_AudioServiceReceiver(Audio61067 activity)
	{
		this.activity = activity;
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    { 
		String action = intent.getAction(); 
		
		// Broadcasts arriving while the service plays another playlist are ignored entirely.
		if(activity.isPlaylistActive())
		{
			if("com.dallanor.mor3ba.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dallanor.mor3ba.extra.STATE");
				// The STATE extra must be a PlaybackState constant name; a missing or unknown name
				// throws.
				PlaybackState newState = PlaybackState.valueOf(state);
	
				switch(newState)
				{
					case Preparing:
						if(activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						
						// Show the Pause button
						activity.updatePlayButtons(true);
		
						activity.startProgressIndicator();
					
						if(activity.seekBar != null)
							activity.seekBar.setProgress(0);
		
						activity.setCurrentTime("0:00");
						break;
							
					case Paused:
						activity.updatePlayButtons(false);
		
						activity.stopProgressIndicator();
		
						break;
		
					case Stopped:
		
						activity.resetSeekBar();
						activity.updatePlayButtons(false);
		
						activity.stopProgressIndicator();
					
						// A stop blanks the title unless it already shows the no_track text.
						if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;
		
					case Playing:
					   activity.updateSeekBar();
					   activity.updatePlayButtons(true); 
					   
					   activity.startProgressIndicator();
		
					   break;
					   
					default:
						break;
		
				}
		
				// Rows redraw after any state change so each shows its current state.
				BaseAdapter ad = (BaseAdapter)activity.getListAdapter();
				
				if(ad != null)
				{
					ad.notifyDataSetChanged();
				}
			}
			else if("com.dallanor.mor3ba.broadcast.POSITION_CHANGED".equals(action))
			{
				if(activity.seekBar != null)
				{
					// Position defaults to 0 when the extra is missing and uses the same units as
					// the service's getCurrentPosition.
					int pos = intent.getIntExtra("com.dallanor.mor3ba.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(pos);
					activity.setCurrentTime(TimeFormat.format(pos));
				}
			}
			else if("com.dallanor.mor3ba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String statusText = intent.getStringExtra("com.dallanor.mor3ba.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no_track string; non-empty text arriving after a stop is
				// blanked while the title shows anything other than no_track.
				if(statusText == null || statusText.length() == 0)
				{
					statusText = activity.getString(R.string.no_track);
				}
				else if(activity.audioService != null
						&& activity.audioService.getState() == PlaybackState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					statusText = "";
				}
	
				activity.setTrackTitle(statusText);
			}
			else if("com.dallanor.mor3ba.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.dallanor.mor3ba.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.dallanor.mor3ba.extra.ERROR_MESSAGE");
				if(msg != null)
					activity.setTrackTitle(msg);
			}
		}
    }

}
