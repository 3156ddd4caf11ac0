package com.dallanor.audiocache;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for cache services.
 */
final class LegacyCacheServiceConnection implements ServiceConnection
{
    final Audio61067 audio;
    
    LegacyCacheServiceConnection(final Audio61067 activity)
    {
        audio = activity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder)
    {
        // Get the cache service from the local binder
        audio.audioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
        audio.cacheServiceBound = true;
        
        // Each activity asks for its own cache file, so the two activities' caches are kept apart.
        audio.audioCacheService.requestCache("Audio61067_cache.dat"); //$NON-NLS-1$
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
        // The flag is cleared before showDialog(0), so the dialog is shown with the
        // cache service as unbound.
        audio.cacheServiceBound = false;
        
        // Refresh status
        audio.showDialog(0);
    }
}
