/*
 * Listens for the ringtone service's success and error broadcasts on behalf of Audio60946;
 * onReceive tells the two actions apart but takes no action for either.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60946_SetRingtoneReceiver extends BroadcastReceiver {
	@SuppressWarnings("unused")
	final Audio60946 activity;
	public Audio60946_SetRingtoneReceiver(Audio60946 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dallanor.mor3ba.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.dallanor.mor3ba.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
