/*
 * Listens for the ringtone service's results on behalf of the Audio61067 screen. onReceive reads
 * the action, but neither RINGTONE_SET nor ERROR changes anything on the activity.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
 * unregistered in onStop.
 */
public class Audio61067_SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio61067 activity;

	public Audio61067_SetRingtoneReceiver(Audio61067 activity)
	{
		this.activity = activity;
	}

    @Override
    public void onReceive(Context context, Intent intent)
    { 
		String action = intent.getAction();
		
		if(!"com.dallanor.mor3ba.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        	"com.dallanor.mor3ba.SetRingtoneService.ERROR".equals(action);
        }
    }

}
