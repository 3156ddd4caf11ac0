package com.dallanor.audiocache;

/**
 * Display a dialog containing audio information.
 */
final class TrackInfoCallback2 implements MetadataCallback
{
    final Audio61067 owner;
    final AudioItem item;
    
    TrackInfoCallback2(final Audio61067 activity, final AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        // Remove progress dialog
        owner.removeDialog(3);
        // Dialog 3 is the progress dialog; it is removed before the info dialog is filled.
        owner.pendingItem = null;
        
        // Track name
        owner.trackInfoTitle = item.getTitle();
        
        // Null metadata still overwrites all three fields with empty strings, so no values from an
        // earlier track remain.
        if (metadata != null)
        {
        	// Set data
        	owner.trackInfoArtist = metadata.getArtist();
            owner.trackInfoAlbum = metadata.getAlbum();
            owner.trackInfoYear = metadata.getYear();
        }
        else
        {
            // Fallback to empty info
            owner.trackInfoArtist = ""; //$NON-NLS-1$
        	owner.trackInfoAlbum = ""; //$NON-NLS-1$
            owner.trackInfoYear = ""; //$NON-NLS-1$
        }
        
        // No stream info; metadata only
        owner.trackInfoShoutcast = ""; //$NON-NLS-1$
        
        // Set artwork
        owner.trackInfoDescription = item.getDescription();
        // All info fields are set before showDialog(2), so the dialog reads
        // the new values.
        owner.scrollOffsetTop = 0;
        
        // Show the dialog
        owner.showingTrackInfo = true;
        // The finished task is reset before the info dialog is shown.
        owner.trackInfoTask = null;
        owner.showDialog(2);
        
        // Analytics
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
