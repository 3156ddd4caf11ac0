/*
 * Runs as an Android service that holds the in-memory audio cache map, forwards every CacheStore
 * call to it, and drives three helper services through intents: FileDownloader fetches files, and
 * AudioCacheSaver and AudioCacheLoader write the map to a named file and read it back. The helpers
 * report back through broadcasts that the three receivers registered in onCreate handle. Those
 * receivers change the loading, saving, pendingFile, loadedFile and cache fields directly and then
 * rebroadcast under AudioCache actions. Switching to another cache file saves the loaded map
 * first, and the load runs once the save has finished.
 */
package com.dallanor.audiocache;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * True while a load started by startLoad has not yet reported back; the loader receiver clears
	 * it, as do onCreate and onDestroy.
	 */
	boolean loading;
	
	/**
	 * File currently being loaded, or empty. startLoad compares requests with it to skip
	 * duplicates, and the loader receiver compares results with it to ignore stale ones.
	 */
	String loadingFile;
	
	CacheListener listener;
	
	/**
	 * File requested by requestCache while another file was loaded. It waits here until the save
	 * of loadedFile finishes, and then the saver receiver loads it.
	 */
	String pendingFile = "";
	
	/**
	 * Set only by the loader receiver. An empty value means nothing is loaded yet, so requestCache
	 * loads directly without saving first.
	 */
	String loadedFile = "";
	
	/**
	 * Replaced by the map carried in a LOADED broadcast and set to null in onDestroy. Every
	 * forwarding method below checks it for null and returns an empty item, an empty string, false
	 * or NONE.
	 */
	CacheStore cache = new AudioCacheMap();
		
	private final Handler handler = new Handler();
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	boolean saving;
	
	/**
	 * File being saved, or empty. startSave skips a second request for it, and the saver receiver
	 * matches results against it.
	 */
	String savingFile;

	/**
	 * From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
	 * other apps do not reach them. Older releases do not take this flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Sends the whole map, cast to AudioCacheMap, as a parcelable extra. A save of a different
	 * file replaces savingFile, so the result of the earlier save no longer matches and the saver
	 * receiver ignores it.
	 */
	private void startSave(String file)
	{
		if(file == null || file.length() <= 0 || cache == null || file.equals(savingFile))
		{
			return;// nothing to save or already saving this file
		}
        final Intent saverIntent = new Intent(this,AudioCacheSaver.class);
        saverIntent.putExtra("com.dallanor.mor3ba.extra.AUDIO_CACHE", (AudioCacheMap)cache);
	    saverIntent.putExtra("com.dallanor.mor3ba.extra.FILENAME", file);
	    saving = true;
	    savingFile = file;
        startService(saverIntent);
	}
	
	@Override
	public final CacheItem getItem(String uri) 
	{
		if(cache != null)
		{
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getCacheFolder() 
	{
		if(cache != null)
		{
			return cache.getCacheFolder();
		}
		return "";
	}

	@Override
	public final void setListener(CacheListener l) 
	{
		this.listener = l;
	}

	@Override
	public final void setSize(String uri, int size) 
	{
		if(cache != null)
		{
			cache.setSize(uri, size);
		}
	}

	@Override
	public final void setStatusAt(String uri, int time, CacheState status) 
	{
		if(cache != null)
		{
			cache.setStatusAt(uri, time, status);
		}
	}

	@Override
	public final void setStatus(String uri, CacheState status) 
	{
		if(cache != null)
		{
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setPath(String uri, String path) 
	{
		if(cache != null)
		{
			cache.setPath(uri, path);
		}
	}

	/**
	 * FileDownloaderReceiver calls this after it has marked the item finished and DOWNLOADED.
	 */
	final void broadcastDownloaded(String uri, String toPath, boolean autoplay)
	{
		Intent i = new Intent();
		i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallanor.mor3ba.extra.FROM_URI", uri);
		i.putExtra("com.dallanor.mor3ba.extra.TO_PATH", toPath);
		i.putExtra("com.dallanor.mor3ba.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);
	}

	@Override
	public final void setFinished(String uri, boolean finished) 
	{
		if(cache != null)
		{
			cache.setFinished(uri, finished);
		}
	}

	/**
	 * Returns true when the file is already on disk, after broadcasting ALREADY_IN_CACHE, or when
	 * a download has been started. It returns false for an empty uri, a null cache or no network.
	 * If overwrite is false but the cached file is missing, it falls through to a new download.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		if(cache == null || uri == null || uri.length() <= 0)
		{
			return false;
		}

		if(!overwrite && cache.isCached(uri))
		{
			String path = cache.getPath(uri);
			File cachedFile = new File(path);
			if(cachedFile.exists())
			{
		        // There is already a cached file for that url
		        // and the user didn't ask for a new one.
		        // Update cache state
	            cache.setStatus(uri, CacheState.READY);
	            Intent i = new Intent();
				i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.dallanor.mor3ba.extra.FROM_URI", uri);
				i.putExtra("com.dallanor.mor3ba.extra.TO_PATH", path);
				i.putExtra("com.dallanor.mor3ba.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);
	            return true;
			}
		}
		// The network is checked only after the on-disk check, so files that are already cached
		// still resolve while offline.
		if(!NetworkUtil.isConnected())
		{
			return false;
		}
		// The item is set to QUEUED and pointed at its temp path before the downloader starts.
		// FileDownloaderReceiver later moves it to DOWNLOADING and then DOWNLOADED.
		cache.setStatus(uri, CacheState.QUEUED);
		File cacheDir = new File(cache.getCacheFolder());
		cacheDir.mkdirs();
		String toPath = cache.getTempPath(uri);
		cache.setPath(uri, toPath);  
		final Intent downloadIntent = new Intent(this,FileDownloader.class);
		downloadIntent.putExtra("com.dallanor.mor3ba.extra.FROM_URI", uri);
		downloadIntent.putExtra("com.dallanor.mor3ba.extra.TO_PATH", cache.getPath(uri));
		downloadIntent.putExtra("com.dallanor.mor3ba.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.dallanor.mor3ba.extra.AUTOPLAY", autoplay);
		downloadIntent.putExtra("com.dallanor.mor3ba.extra.OVERWRITE", false);
		// The downloader is told to reject responses of type text/html.
		ArrayList<String> unacceptables = new ArrayList<String>();
	    unacceptables.add("text/html");
		downloadIntent.putStringArrayListExtra("com.dallanor.mor3ba.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
		startService(downloadIntent);
		return true;
	}
	/**
	 * Sends ERROR with an empty FILE extra; the receivers use it when they have no file name or
	 * message to report.
	 */
	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallanor.mor3ba.extra.FILE", "");
		sendBroadcast(i);
	}
	final void broadcastStatus(String uri, CacheState status)
	{
		Intent i = new Intent();
		i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name.
		i.putExtra("com.dallanor.mor3ba.extra.STATUS", status.name());
		i.putExtra("com.dallanor.mor3ba.extra.FILE", uri);
		sendBroadcast(i);
	}

	final void broadcastDownloading(String uri, String toPath)
	{
		Intent i = new Intent();
		i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallanor.mor3ba.extra.FROM_URI", uri);
		i.putExtra("com.dallanor.mor3ba.extra.TO_PATH", toPath);
		sendBroadcast(i);
	}

	@Override
	public final boolean isTracked(String uri) 
	{
		if(cache != null)
		{
			return cache.isTracked(uri);
		}
		return false;
	}

	final void broadcastDeleted(String uri, String fromPath)
	{
		Intent i = new Intent();
		i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallanor.mor3ba.extra.FROM_URI", uri);
		i.putExtra("com.dallanor.mor3ba.extra.TO_PATH", fromPath);
		sendBroadcast(i);
		
	}
	@Override
	public final boolean isCached(String uri) 
	{
		if(cache != null)
		{
			return cache.isCached(uri);
		}
		return false;
	}

	@Override
	public final CacheState getStatus(String uri) 
	{
		if(cache != null)
		{
			return cache.getStatus(uri);
		}
		return CacheState.NONE;
	}

	final void broadcastErrorMessage(String uri, String error)
	{
		Intent i = new Intent();
		i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallanor.mor3ba.extra.ERROR_MESSAGE", error);
		i.putExtra("com.dallanor.mor3ba.extra.FILE", uri);
		sendBroadcast(i);
	}

	@Override
	public final String getPath(String uri) 
	{
		if(cache != null)
		{
			return cache.getPath(uri);
		}
		return "";
	}

	@Override
	public final String getFileName(String uri) 
	{
		if(cache != null)
		{
			return cache.getFileName(uri);
		}
		return "";
	}

	@Override
	public final String getTempPath(String uri) 
	{
		if(cache != null)
		{
			return cache.getTempPath(uri);
		}
		return "";
	}

	final void broadcastSaved(String file)
	{
		Intent i = new Intent();
		i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallanor.mor3ba.extra.FILENAME", file);
		sendBroadcast(i);
	}

	final void broadcastLoaded(String file)
	{
		Intent i = new Intent();
		i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallanor.mor3ba.extra.FILENAME", file);
		sendBroadcast(i);
	}

	final void broadcastCancelled(String file)
	{
		Intent i = new Intent();
		i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallanor.mor3ba.extra.FILENAME", file);
		sendBroadcast(i);
	}

	/**
	 * Does nothing for an empty name, a null cache or the file already loading. Starting a
	 * different file replaces loadingFile, so the loader receiver then drops the earlier load's
	 * result. Clearing pendingFile here stops the saver receiver from starting the same load
	 * again.
	 */
	final void startLoad(String file)
	{
		if(file == null || file.length() <= 0 || cache == null || file.equals(loadingFile))
		{
			return;// nothing to load or already loading this file
		}
		
		
		final Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
	    loaderIntent.putExtra("com.dallanor.mor3ba.extra.FILENAME", file);
	    loading = true;
	    loadingFile = file;
	    startService(loaderIntent);
	    if(file.equals(pendingFile))
	    {
	    	pendingFile = "";
	    }
	}

	final void broadcastErrorFor(String file)
	{
		Intent i = new Intent();
		i.setAction("com.dallanor.mor3ba.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// FileDownloaderReceiver passes the downloader's error message here, so FILE carries that
		// text.
		i.putExtra("com.dallanor.mor3ba.extra.FILE", file);
		sendBroadcast(i);
	}

	/**
	 * If nothing is loaded, the file loads at once. If a different file is loaded, this one goes
	 * into pendingFile and the loaded file is saved first. For example, with loadedFile "a.dat",
	 * requestCache("b.dat") saves a.dat, and the saver receiver then loads b.dat. Asking for the
	 * file that is already loaded cancels any pending switch.
	 */
	public final void requestCache(String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			if(loadedFile == null || loadedFile.length() == 0)
			{
				this.startLoad(filename);
			}
			else if(!filename.equals(loadedFile))
			{
				// schedule load for later
				pendingFile = filename;
				// cache already loaded file
	    		startSave(loadedFile);
			}
			else
			{
				pendingFile = "";
			}
		}	
	}

	@Override
	public void onCreate() 
	{
		NetworkUtil.init(this);
		AudioCacheMap.init(this);
		// The map is replaced when it is null or the shared EMPTY instance, so the listener below
		// is never attached to the shared one.
		if(cache == null)
		{
			cache = new AudioCacheMap();
		}
		else if(cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
	    cache.setListener(new ServiceCacheListener(this));
		
		// Each receiver is created and registered only when its field is null, so a second
		// onCreate on the same instance does not register it twice.
		if(downloaderReceiver == null)
		{
		    // Create suitable intent filter
		    IntentFilter filter = new IntentFilter("com.dallanor.mor3ba.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("com.dallanor.mor3ba.FileDownloader.broadcast.DOWNLOADING");
		    filter.addAction("com.dallanor.mor3ba.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.dallanor.mor3ba.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloaderReceiver = new FileDownloaderReceiver(this);
		    if(downloaderReceiver != null)
		    {
		    	registerAppReceiver(downloaderReceiver, filter);
		    }
		}
		if(saverReceiver == null)
		{
		    // Create suitable intent filter
		    IntentFilter filter = new IntentFilter("com.dallanor.mor3ba.AudioCacheSaver.broadcast.SAVED");
		    filter.addAction("com.dallanor.mor3ba.AudioCacheSaver.broadcast.CANCELLED");
		    filter.addAction("com.dallanor.mor3ba.AudioCacheSaver.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    saverReceiver = new AudioCacheSaverReceiver(this);
		    if(saverReceiver != null)
		    {
		    	registerAppReceiver(saverReceiver, filter);
		    	saving = false;
		    	savingFile = "";
		    }
		}
		if(loaderReceiver == null)
		{
		    // Create suitable intent filter
		    IntentFilter filter = new IntentFilter("com.dallanor.mor3ba.AudioCacheLoader.broadcast.LOADED");
		    filter.addAction("com.dallanor.mor3ba.AudioCacheLoader.broadcast.CANCELLED");
		    filter.addAction("com.dallanor.mor3ba.AudioCacheLoader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    loaderReceiver = new AudioCacheLoaderReceiver(this);
		    if(loaderReceiver != null)
		    {
		    	registerAppReceiver(loaderReceiver, filter);
		    	loading = false;
		    	loadingFile = "";
		    }
		}
	}

	/**
	 * The receivers are unregistered first, so this instance never handles the result of the final
	 * save. Resetting savingFile before startSave keeps that save from being skipped as a
	 * duplicate. The save must run before cache is nulled, because startSave returns early on a
	 * null cache. When loadedFile is empty, no save happens.
	 */
	@Override
	public void onDestroy() 
	{
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		startSave(loadedFile);
		
		
		if(cache != null)
		{
			cache.setListener(null);
		}
		cache = null;
		
	}

	/**
	 * START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
	 * back to com.dallanor.mor3ba_cache.dat when no file name is given. START_NOT_STICKY means the
	 * system does not restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		final String action = intent.getAction();
		if(action.equals("com.dallanor.mor3ba.AudioCache.action.START"))
		{
			// nothing to do here
		}
		else if(action.equals("com.dallanor.mor3ba.AudioCache.action.SAVE_CACHE"))
	    {
			String file = intent.getStringExtra("com.dallanor.mor3ba.extra.FILENAME");
			if(file == null || file.length() == 0)
			{
				file = "com.dallanor.mor3ba_cache.dat";
			}
			startSave(file);
	    }
		else if(action.equals("com.dallanor.mor3ba.AudioCache.action.LOAD_CACHE"))
	    {
			String file = intent.getStringExtra("com.dallanor.mor3ba.extra.FILENAME");
			if(file == null || file.length() == 0)
			{
				file = "com.dallanor.mor3ba_cache.dat";
			}
			startLoad(file);
	    }
		else if(action.equals("com.dallanor.mor3ba.AudioCache.action.SET_ITEM"))
	    {
			// nothing to do here
	    }
		else if(action.equals("com.dallanor.mor3ba.AudioCache.action.DOWNLOAD"))
	    {
			String uri = intent.getStringExtra("com.dallanor.mor3ba.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dallanor.mor3ba.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.dallanor.mor3ba.extra.AUTOPLAY", false);
			// download's return value is discarded, and nothing is broadcast when it returns
			// false.
			download(uri,overwrite,autoplay);
	    }
		else if(action.equals("com.dallanor.mor3ba.AudioCache.action.DELETE"))
	    {
			String uri = intent.getStringExtra("com.dallanor.mor3ba.extra.FROM_URI");
			deleteItem(uri);
	    }
		return Service.START_NOT_STICKY;
		
	}
	/**
	 * Only an item in DOWNLOADING is sent a CANCEL intent. QUEUED and all other states are left
	 * unchanged. When a CANCELLED broadcast arrives, FileDownloaderReceiver sets the status.
	 */
	public final void cancelDownload(String uri)
	{
		if(cache == null || uri == null || uri.length() <= 0)
		{
			return;
		}
		CacheState state = cache.getStatus(uri);
		if(state == CacheState.QUEUED)
		{
			// queued downloads are left alone
		}
		else if(state == CacheState.DOWNLOADING)
		{
			Intent cancelIntent = new Intent("com.dallanor.mor3ba.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.dallanor.mor3ba.extra.FROM_URI", uri);
            this.startService(cancelIntent);
		}
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) 
	{
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return new LocalBinder(this);
	}
	/**
	 * Returns false without acting when there is no cache, no uri or no network, or when the uri
	 * is not cached. Otherwise it returns true at once, while FileDeleteTask removes the file in
	 * the background and DeleteCallback receives the result. If the file is already gone, the item
	 * is just marked unfinished and READY.
	 */
	public final boolean deleteItem(String uri)
	{
		boolean ret = true;
		if(cache == null || uri == null || uri.length() <= 0 || !NetworkUtil.isConnected() || !cache.isCached(uri))
		{
			ret = false;
		}
		else 
		{
			String path = cache.getPath(uri);
			if(path != null && path.length() > 0)
			{
				File toDelete = new File(path);
				if(toDelete.exists())
				{	
					new FileDeleteTask(new DeleteCallback(this,uri,path)).execute(path);
				}
				else
				{
					cache.setFinished(uri,false);
					cache.setStatus(uri,CacheState.READY);
				}
			}
		}	
		return ret;
	}
}
