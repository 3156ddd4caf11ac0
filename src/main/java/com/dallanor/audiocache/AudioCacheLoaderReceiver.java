/*
 * Applies the results of a cache-file load to the service given at construction, working directly
 * on its fields. A result for LOADED, CANCELLED or ERROR is acted on only when its file name
 * equals the service's loadingFile, so results for an earlier or replaced load are dropped. Each
 * accepted result relays a broadcast to listeners and then clears loading and loadingFile, which
 * allows the next load to start.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver 
{
	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(AudioCacheService service) 
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		if("com.dallanor.mor3ba.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String file = intent.getStringExtra("com.dallanor.mor3ba.extra.FILENAME");
			if(file != null)
			{
				if(file.equals(service.loadingFile))
				{
					service.loadedFile = file;
					// The loaded map replaces the service's cache, so the listener that onCreate
					// attached to the previous map no longer receives calls; a new listener is
					// attached to this map just below.
					service.cache = (AudioCacheMap)intent.getParcelableExtra("com.dallanor.mor3ba.extra.AUDIO_CACHE");
					if(file.equals(service.pendingFile))
					{
						service.pendingFile = "";
					}
		    	    // Register an internal listener
		    	    service.cache.setListener(new MapLoadListener(this));
	        		service.broadcastLoaded(file);
	        		service.loading = false;
	    			service.loadingFile = "";
				}
			}
		}
		else if("com.dallanor.mor3ba.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String file = intent.getStringExtra("com.dallanor.mor3ba.extra.FILENAME");
			if(file != null)
			{
				if(file.equals(service.loadingFile))
				{
	        		service.broadcastCancelled(file);
		        	service.loading = false;
		    		service.loadingFile = "";
				}
			}
		}
		else if("com.dallanor.mor3ba.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String file = intent.getStringExtra("com.dallanor.mor3ba.extra.FILENAME");
			if(file != null)
			{
				if(file.equals(service.loadingFile))
				{
		    		service.broadcastError();
		        	service.loading = false;
		    		service.loadingFile = "";
				}
			}
		}
	}

}
