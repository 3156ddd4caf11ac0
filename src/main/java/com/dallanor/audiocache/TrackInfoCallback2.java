package com.dallanor.audiocache;

/**
 * Display a dialog containing audio information.
 */
final class TrackInfoCallback2 implements MetadataCallback
{
    @SuppressWarnings("synthetic-access")
    final Audio61066 owner;
    final AudioItem item;
    
    TrackInfoCallback2(final Audio61066 activity, final AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
    
    @SuppressWarnings("synthetic-access")
    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        // Remove progress dialog
        owner.removeDialog(3);
        // Dialog 3 is the progress dialog; it is removed before the info dialog is filled.
        owner.finishTrackInfoLoading();
        
        // Track name
        owner.infoTitle = item.getName();
        
        // Null metadata still overwrites all three fields with empty strings, so no values from an
        // earlier track remain.
        if (metadata != null)
        {
        	// Set data
        	owner.infoArtist = metadata.getArtist();
            owner.infoAlbum = metadata.getAlbum();
            owner.infoGenre = metadata.getGenre();
        }
        else
        {
            // Fallback to empty info
            owner.infoArtist = ""; //$NON-NLS-1$
        	owner.infoAlbum = ""; //$NON-NLS-1$
            owner.infoGenre = ""; //$NON-NLS-1$
        }
        
        // No stream info; metadata only
        owner.infoStreamStatus = ""; //$NON-NLS-1$
        
        // Set artwork
        owner.infoArtwork = item.getArtwork();
        // All info fields are set before refreshAlbumDialog and showDialog(2), so the dialog reads
        // the new values.
        owner.refreshAlbumDialog();
        
        // Show the dialog
        owner.trackInfoShowing = true;
        // The finished task is reset before the info dialog is shown.
        owner.resetTrackInfoTask();
        owner.showDialog(2);
        
        // Analytics
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
