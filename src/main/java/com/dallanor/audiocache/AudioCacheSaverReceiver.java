/*
 * Handles the results of a cache save and then starts any load that requestCache left waiting.
 * SAVED, CANCELLED and ERROR are acted on only when the file name equals the service's savingFile.
 * Each then relays a broadcast, clears saving and savingFile, and starts loading pendingFile when
 * it is non-empty, so the queued switch of files happens whether or not the save succeeded.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver 
{
	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(AudioCacheService service) 
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		if("com.dallanor.mor3ba.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String file = intent.getStringExtra("com.dallanor.mor3ba.extra.FILENAME");
			if(file != null)
			{
				if(file.equals(service.savingFile))
				{
	        		service.broadcastSaved(file);
	    	    	service.saving = false;
	    	    	service.savingFile = "";
	    	    	// Load pending file
	    	    	if(service.pendingFile != null && service.pendingFile.length() > 0)
	    	    	{
	    	    		// startLoad already clears pendingFile when it starts that file, so the
	    	    		// reset below matters when startLoad returns early, for example when the
	    	    		// file is already loadingFile or the cache is null.
	    	    		service.startLoad(service.pendingFile);
	    	    		service.pendingFile = "";
	    	    	}
				}
			}
		}
		else if("com.dallanor.mor3ba.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String file = intent.getStringExtra("com.dallanor.mor3ba.extra.FILENAME");
			if(file != null)
			{
				if(file.equals(service.savingFile))
				{
	        		service.broadcastCancelled(file);
	    	    	service.saving = false;
	    	    	service.savingFile = "";
	    	    	// Load pending file
	    	    	if(service.pendingFile != null && service.pendingFile.length() > 0)
	    	    	{
	    	    		service.startLoad(service.pendingFile);
	    	    		service.pendingFile = "";
	    	    	}
				}
			}
		}
		else if("com.dallanor.mor3ba.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String file = intent.getStringExtra("com.dallanor.mor3ba.extra.FILENAME");
			if(file != null)
			{
				if(file.equals(service.savingFile))
				{
		    		service.broadcastError();
		        	service.saving = false;
		        	service.savingFile = "";
		        	// Load pending file
			    	if(service.pendingFile != null && service.pendingFile.length() > 0)
			    	{
			    		service.startLoad(service.pendingFile);
			    		service.pendingFile = "";
			    	}
				}
			}
		}
	}

}
