/*
 * Broadcast receiver whose onReceive only reads the activity's cache-logging flag and otherwise
 * ignores the intent.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60946_AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio60946 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio60946.isCacheLoggingEnabled();
	}
}
