/*
 * Turns FileDownloader progress broadcasts into cache-state changes and AudioCache broadcasts.
 * Each branch reads FROM_URI and acts only when it is non-empty and the cache already tracks it,
 * so downloads not started through the service are ignored. DOWNLOADING, DOWNLOADED, CANCELLED and
 * ERROR each set the matching CacheState. All but CANCELLED also send a broadcast onward.
 */
package com.dallanor.audiocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver 
{
	final AudioCacheService service;
	
	public FileDownloaderReceiver(AudioCacheService service) 
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		if("com.dallanor.mor3ba.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String from = intent.getStringExtra("com.dallanor.mor3ba.extra.FROM_URI");
			if(from != null && from.length() > 0)
			{
				if(service.cache.isTracked(from))
			    {
					String to = intent.getStringExtra("com.dallanor.mor3ba.extra.TO_PATH");
					service.cache.setStatus(from, CacheState.DOWNLOADING);
	        		service.broadcastDownloading(from,to);
			    }
			}
		}
		// This begins a new if rather than an else-if. Because an intent has one action, at most
		// one branch still runs.
		if("com.dallanor.mor3ba.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String from = intent.getStringExtra("com.dallanor.mor3ba.extra.FROM_URI");
			if(from != null && from.length() > 0)
			{
				if(service.cache.isTracked(from))
			    {
					String to = intent.getStringExtra("com.dallanor.mor3ba.extra.TO_PATH");
					// The item is marked finished and DOWNLOADED before the broadcast, so a
					// receiver that queries the cache on DOWNLOADED finds its final state.
					service.cache.setFinished(from, true);
					service.cache.setStatus(from, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.dallanor.mor3ba.extra.AUTOPLAY", false);
	        		service.broadcastDownloaded(from, to, autoplay);
			    }
			}	
		}
		else if("com.dallanor.mor3ba.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String from = intent.getStringExtra("com.dallanor.mor3ba.extra.FROM_URI");
			if(from != null && from.length() > 0)
			{
				if(service.cache.isTracked(from))
			    {
					service.cache.setStatus(from, CacheState.CANCELLED);
			    }
			}
		}
		else if("com.dallanor.mor3ba.FileDownloader.broadcast.ERROR".equals(action))
		{
			String from = intent.getStringExtra("com.dallanor.mor3ba.extra.FROM_URI");
			if(from != null && from.length() > 0)
			{
				if(service.cache.isTracked(from))
			    {
		        	service.cache.setStatus(from, CacheState.ERROR);
		    		String error = intent.getStringExtra("com.dallanor.mor3ba.extra.ERROR_MESSAGE");
		    		// A non-empty message goes out through broadcastErrorFor in the FILE extra;
		    		// otherwise a plain ERROR with an empty FILE is sent.
		    		if(error != null && error.length() > 0)
		    		{
		    			service.broadcastErrorFor(error);
		    		}
		    		else
		    		{
		    			service.broadcastError();
		    		}
		    		
			    }
			}
		}
	}

}
