/*
 * A broadcast receiver holding a field for the Audio61067 screen; its onReceive ignores every
 * broadcast.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio61067_AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio61067 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
