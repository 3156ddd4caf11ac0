/*
 * Binding callback for the cache service. On connect it stores the service, marks it bound and
 * requests the "Audio60946_cache.dat" cache. On disconnect it clears the flag and shows the
 * no-network dialog.
 */
package com.dallanor.audiocache;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    CacheServiceConnection(final Audio60946 audio60946) {
        audio = audio60946;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audio.audioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
        // Marked bound before the cache request is issued.
        audio.cacheServiceBound = true;
        audio.audioCacheService.requestCache("Audio60946_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.cacheServiceBound = false;
        audio.showDialog(Audio60946.DIALOG_NO_NETWORK);
    }

    final Audio60946 audio;
}
