/*
 * Stream-status callback that fills the activity's track-info fields and shows dialog 2. It first
 * removes progress dialog 3 and clears pendingItem, then builds the title and a multi-line status
 * text from the StreamStatus when one is present. Artist, album and year are blanked on every
 * path. Finally it resets the scroll offset, sets showingTrackInfo, clears trackInfoTask and shows
 * the dialog.
 */
package com.dallanor.audiocache;

/**
 * Display a dialog containing audio information.
 */
final class StreamInfoCallback implements StreamCallback
{
    final Audio61067 owner;
    final AudioItem item;
    
    StreamInfoCallback(final Audio61067 activity, final AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
    
    @Override
    public final void onInfoReady(final StreamStatus status)
    {
        // Remove progress dialog
        owner.removeDialog(3);
        owner.pendingItem = null;
        
        // Null or the very instance returned by StreamStatus.empty() falls back to the plain item
        // title and an empty status block.
        if (status != null && status != StreamStatus.empty())
        {
        	final String separator = System.getProperty("line.separator"); //$NON-NLS-1$
        	// With a song, the title is the item title, a blank line, then the song: "Radio" and
        	// "Track A" give "Radio", separator, separator, "Track A".
        	if (status.getCurrentSong().length() > 0)
        	{
        		// There's a stream title, so append
        		owner.trackInfoTitle = item.getTitle() + separator + separator + status.getCurrentSong();
        	}
        	else
        	{
        		// No stream title; default to the item name
        		owner.trackInfoTitle = item.getTitle();
        	}
        	
        	// Set data
        	owner.trackInfoShoutcast = new StringBuilder()
        	.append(status.getStatus() != 0 ? owner.getString(R.string.metadata_status_online) : owner.getString(R.string.metadata_status_offline))
        	.append(separator)
        	.append(owner.getString(R.string.metadata_current_listeners, Integer.valueOf(status.getCurrentListeners()), Integer.valueOf(status.getUniqueListeners())))
        	.append(separator)
        	.append(owner.getString(R.string.metadata_peak_listeners, Integer.valueOf(status.getPeakListeners())))
        	.append(separator)
        	.append(owner.getString(R.string.metadata_max_listeners, Integer.valueOf(status.getMaxListeners())))
        	.append(separator)
        	.append(owner.getString(R.string.metadata_bitrate, Integer.valueOf(status.getBitrate()))).toString();
        }
        else
        {
        	owner.trackInfoTitle = item.getTitle();
        	owner.trackInfoShoutcast = ""; //$NON-NLS-1$
        }
        // Stream status carries no artist, album or year, so these are blanked on both paths.
        owner.trackInfoArtist = ""; //$NON-NLS-1$
    	owner.trackInfoAlbum = ""; //$NON-NLS-1$
        owner.trackInfoYear = ""; //$NON-NLS-1$
        
        // Set artwork
        owner.trackInfoDescription = item.getDescription();
        // Reset so a later scroll restore that reads scrollOffsetTop starts at the top.
        owner.scrollOffsetTop = 0;
        
        // Show the dialog
        owner.showingTrackInfo = true;
        // Cleared before the dialog shows, so CancelTaskListener2 no longer treats the finished
        // lookup as pending.
        owner.trackInfoTask = null;
        owner.showDialog(2);
        
        // Analytics
        Analytics.trackEvent("Audio", "Show Track Info", "7.html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
