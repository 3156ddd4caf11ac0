package com.dallanor.audiocache;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task for cache watcher refresh.
 */
final class CacheRefreshTask extends AsyncTask
{
    /**
     * The screen whose playlist is refreshed.<br>
     * Must be set before execute().
     */
    Audio61067 audio;
    
    /**
     * Empty constructor; the audio field must be assigned before execute() or doInBackground fails
     * on null.
     */
    CacheRefreshTask()
    {
    }
    
    /**
     * Nothing is done on cancel, so changes a cancelled run already made are not shown until a
     * later refresh.
     */
    @Override
    protected final void onCancelled()
    {
    }
    
    /**
     * Perform the refresh in a background thread.
     */
    @Override
    protected final Object doInBackground(final Object[] args)
    {
        // New status
        boolean changed;
        
        // Without a playlist or a cache service, the run reports no change.
        if (this.audio.playlist != null && this.audio.audioCacheService != null)
        {
            // Check network status
            // Network state is read once per run and applied to every item.
            final boolean offline = NetworkUtil.isOffline();
            
            if (this.audio.audioService != null)
            {
                // Check whether the service plays this playlist and which item is current
                final boolean isCurrentPlaylist = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
                // When the service plays another playlist, items are compared against
                // AudioItem.empty() so no item counts as current.
                final AudioItem currentItem = isCurrentPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                
                // Go through the audio list and identify cache status
                final int max = this.audio.playlist.getTrackCount();
                changed = false;
                // A cancel stops the loop early; changes already made are still reported.
                for (int i = 0; i < max && !isCancelled(); i++)
                {
                    // Get audio
                    final AudioItem item = this.audio.playlist.getItem(i);
                    // Null playlist entries are skipped.
                    if (item == null) continue;
                    
                    // Cache key
                    final String key = item.getUri();

                    // Determine if current item
                    final boolean isCurrentItem = AudioItem.isSameItem(item, currentItem);
                    
                    // Update status as necessary
                    if (this.audio.audioCacheService.isTracked(key))
                    {
                        // Invalidate cache if needed
                        final CacheItem cacheItem = this.audio.audioCacheService.getItem(key);
                        // A finished entry stays finished only while its file exists.
                        if (cacheItem.isFinished() && !this.audio.isTrackCached(key))
                        {
                            this.audio.audioCacheService.setFinished(key, false);
                            changed = true;
                        }
                        
                        // Current cache state
                        final CacheState status = cacheItem.getState();
                            
                        // Online, queued items start a download only if they are cacheable and
                        // have no available local copy.
                        if (!offline && status == CacheState.QUEUED)
                        {
                            // Cache the file as necessary
                            if (item.isDownloadable() && !this.audio.isTrackCached(item.getUri()))
                            {
                                this.audio.audioCacheService.download(item.getUri(), false, false);
                            }
                        }
                        // Stop if the file should not be playing
                        else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && !(isCurrentPlaylist && isCurrentItem))
                        {
                            // A playing or streaming status on any item other than the current one
                            // is stopped.
                            this.audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                            changed = true;
                        }
                    } // end inner if
                    
                    // The current item's status is taken from the playback state after the checks
                    // above, so it overrides them. changed is set even if the status was already
                    // the same.
                    if (isCurrentPlaylist && isCurrentItem)
                    {
                        if (this.audio.audioService.isPlaying())
                        {
                            // Change to STREAMING if appropriate
                            if (!this.audio.audioService.getCurrentItem().isAsset())
                            {
                                this.audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                changed = true;
                            }
                            else
                            {
                                this.audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else if (this.audio.audioService.getState() == PlaybackState.Paused)
                        {
                            this.audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                } // end for
            }
            else
            {
                // No playback service: only invalidate caches as needed
                final int max = this.audio.playlist.getTrackCount();
                // Without a playback service, only the finished-cache check is applied; statuses
                // are left as they are.
                changed = false;
                for (int i = 0; i < max && !isCancelled(); i++)
                {
                    final AudioItem item = this.audio.playlist.getItem(i);
                    if (item == null) continue;
                    
                    final String key = item.getUri();
                    if (this.audio.audioCacheService.isTracked(key) && this.audio.audioCacheService.getItem(key).isFinished()
                            && !this.audio.isTrackCached(key))
                    {
                        this.audio.audioCacheService.setFinished(key, false);
                        changed = true;
                    }
                }
            }
        } // end outer if
        else
        {
            changed = false;
        }

        // The result is boxed because the task is declared with raw AsyncTask types.
        return Boolean.valueOf(changed);
    }
    
    /**
     * Apply additional UI updates after task has completed.
     *
     * @param obj Boolean: true if changed, false if unchanged.
     */
    @Override
    protected final void onPostExecute(final Object obj)
    {
        // Cast object
        final boolean changed = ((Boolean) obj).booleanValue();
        
        // Refresh the UI so changes are immediately displayed
        if (!isCancelled() && changed)
        {
            // The cast assumes the list adapter extends BaseAdapter.
            final BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }
}
