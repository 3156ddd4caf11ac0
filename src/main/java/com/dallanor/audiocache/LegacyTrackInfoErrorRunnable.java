package com.dallanor.audiocache;

/**
 * Display a dialog containing audio information. (A valueless version.)
 */
final class LegacyTrackInfoErrorRunnable implements Runnable
{
    final Audio61067 owner;
    final AudioItem item;
    
    LegacyTrackInfoErrorRunnable(final Audio61067 activity, final AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
    
    @Override
    public final void run()
    {
        // Remove progress dialog
        owner.removeDialog(3);
        owner.pendingItem = null;
        // Unlike the metadata callback, the task is reset here before any info fields are set.
        owner.trackInfoTask = null;
        
        // Track name
        owner.trackInfoTitle = item.getTitle();
        
        // Set blank data
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        
        // No stream info
        owner.trackInfoShoutcast = "";
        
        // Set artwork
        owner.trackInfoDescription = item.getDescription();
        // Every field is overwritten first so the dialog shows no values from an earlier track.
        owner.scrollOffsetTop = 0;
        
        // Show the dialog
        owner.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog is shown; the dialog listeners clear it again.
        owner.showDialog(2);
        
        // Analytics
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
