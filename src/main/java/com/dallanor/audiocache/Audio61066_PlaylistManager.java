package com.dallanor.audiocache;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is caught on the main
 * thread in onStartCommand, so it can reach the job that is already running instead of waiting in
 * the queue.
 */
public class Audio61066_PlaylistManager extends IntentService {

	/*
	 * Constructor.
	 */
	public Audio61066_PlaylistManager() {
		super("Audio61066_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/*
	 * Data.
	 */
	private volatile PlaylistStatus status;
	/**
	 * These fields are written from onStartCommand on the main thread and read by the worker,
	 * which is why they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStore playlistStore;

	/**
	 * "State" variables.
	 */
	private static Playlist currentPlaylist;	
	
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service while the process
	 * lives.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist( Playlist plist ) { Audio61066_PlaylistManager.currentPlaylist = plist; }	
	
	/*
	 * Services.
	 */
	private Playlist loadPlaylist( String pathToFile, long maxAge ) {
		// Returns null unless the load is fresh. Stale, missing, unreadable, cancelled and failed
		// loads all give null. A cancelled load leaves the status the caller set.
		Playlist pl = null;
		
		this.playlistStore = new PlaylistStore();
		if ( this.playlistStore != null ) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				this.playlistStore.load( this, pathToFile );
				if ( ! this.playlistStore.isCancelled() ) {
					if ( ! this.playlistStore.hasError() ) {
						long ageInMillis = now - this.playlistStore.timestamp;
						// A maxAge of zero or less turns the age check off. With the one-day
						// default of 86400000 ms, a file stamped 90000000 ms ago is STALE, and so
						// is one stamped in the future, since its age is negative.
						if ( maxAge > 0 && ( ageInMillis < 0 || ageInMillis > maxAge ) )
							this.updateStatus( PlaylistStatus.STALE ); // Stale playlist; should be refreshed.
						else {
							pl = this.playlistStore.toPlaylist( this );
							this.updateStatus( PlaylistStatus.FRESH );
						}
					}
					else
						this.updateStatus( PlaylistStatus.ERROR_LOADING ); // The store reported a failed load.
				}
			} catch ( FileNotFoundException e ) {
				this.updateStatus( PlaylistStatus.NOT_FOUND ); // Error loading playlist: file not found.
			} catch ( IOException e ) {
				e.printStackTrace();
				this.updateStatus( PlaylistStatus.ERROR_LOADING ); // Error loading playlist: IO.
			}
		}
		
		return pl;
	}
	
	// -------------------------------------------------
	// Static helper to read the status of this service.
	// -------------------------------------------------
	static PlaylistStatus readStatus( ContextWrapper ctxWrp ) {
		PlaylistStatus statusCopy = PlaylistStatus.UNKNOWN;
		
		// This preferences name must match the one in updateStatus, or every reader sees UNKNOWN.
		SharedPreferences prefs = ctxWrp.getSharedPreferences( "com.dallanor.mor3ba.Audio61066.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) ) {
			String statusStr = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			statusCopy = PlaylistStatus.valueOf( statusStr );
		} // Otherwise return the default status UNKNOWN.
		
		return statusCopy;
	}
	
	// ---
	private void savePlaylist( Playlist pl, String pathToFile ) {
		// A null playlist, a null path or an empty path all fall through to ERROR_SAVING.
		if ( pl != null && pathToFile != null && ! "".equals( pathToFile ) ) {
			this.updateStatus( PlaylistStatus.SAVING );
			this.playlistStore = new PlaylistStore( pl );
			if ( this.playlistStore != null ) {
				try {
					this.playlistStore.save( this, pathToFile );
					this.updateStatus( PlaylistStatus.SAVED );
					// Broadcast this event so that other components, if any, can react accordingly.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.dallanor.mor3ba.Audio61066.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( "com.dallanor.mor3ba.PlaylistManager.extra.FILENAME", pathToFile );
					this.sendBroadcast( broadcastIntent );
					return; // Only return here when saving was successful.
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached after rejected input or an IOException. The error broadcast carries the path,
		// which may be null.
		this.updateStatus( PlaylistStatus.ERROR_SAVING ); // Error saving playlist.
		this.broadcastError( pathToFile, null );
	}	
	
	// -------------------------------------------------
	// Helper to update the status of playlist manager.
	// -------------------------------------------------
	private void updateStatus( PlaylistStatus newStatus ) {
		// The status is persisted so other components can query it through the static helpers
		// without binding to the service. commit writes synchronously, so the value is stored once
		// this returns.
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences( "com.dallanor.mor3ba.Audio61066.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString( "STATUS", newStatus.name() );
				prefsEditor.commit(); // Shouldn't this be done in a background thread??
			}
		}
	}
	
	private void broadcastError( String pathToFile, String playlistId ) {
		// Broadcast error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.dallanor.mor3ba.Audio61066.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Reads the current status, so callers must call updateStatus before this.
		broadcastIntent.putExtra( "com.dallanor.mor3ba.PlaylistManager.extra.STATUS", this.status.name() );
		if ( pathToFile != null )
			broadcastIntent.putExtra( "com.dallanor.mor3ba.PlaylistManager.extra.FILENAME", pathToFile );
		if ( playlistId != null )
			broadcastIntent.putExtra( "com.dallanor.mor3ba.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		this.sendBroadcast( broadcastIntent );
	}	

	// ---
	static boolean isExpanding( ContextWrapper ctxWrp ) {
		boolean retVal = false;
		PlaylistStatus status = readStatus( ctxWrp );
		if ( status == PlaylistStatus.EXPANDING )
			retVal = true;
		return retVal;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading( ContextWrapper ctxWrp ) {
		boolean retVal = false;
		PlaylistStatus status = readStatus( ctxWrp );
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
			retVal = true;
		return retVal;
	}
	
	/**
	 * EXPANDING also counts as saving, since an expansion may end in a save.
	 */
	static boolean isSaving( ContextWrapper ctxWrp ) {
		boolean retVal = false;
		PlaylistStatus status = readStatus( ctxWrp );
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
			retVal = true;
		return retVal;
	}	
	
	/*
	 * Life cycle.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If playlist loading is in progress stop it.
		if ( this.status != PlaylistStatus.SAVING ) { // Otherwise defer until save operation completes.
			// Reached only when not SAVING. A save under way is left to finish, while a pending or
			// running load is cancelled.
			if ( this.playlistStore != null ) {
				if ( this.playlistStore.isLoading() || this.playlistStore.isSaving() )
					this.playlistStore.state = JobState.CANCELLED;
			}
		}
		// If playlist expansion is in progress stop it.
		if ( this.expander != null ) {
			if ( this.expander.isPending() || this.expander.isRunning() )
				this.expander.cancel(); // Cancel.
		}
		super.onDestroy();
	}

	/*
	 * IntentService.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.dallanor.mor3ba.Audio61066.PlaylistManager.action.LOAD".equals( action ) ) {
				this.updateStatus( PlaylistStatus.LOADING ); // Set state to "LOADING".
				final String pathToFile = intent.getStringExtra( "com.dallanor.mor3ba.PlaylistManager.extra.FILENAME" );
				final long maxAge = intent.getLongExtra( "com.dallanor.mor3ba.PlaylistManager.extra.MAX_AGE_MILLISECS",
						                                         DateUtils.DAY_IN_MILLIS ); // Default: one day.
				if ( pathToFile == null || "".equals( pathToFile ) ) {
					this.updateStatus( PlaylistStatus.ERROR_LOADING ); // Error: invalid file name.
					this.broadcastError( pathToFile, null );
				}
				else {
					// Try to load the playlist from file.
					Playlist pl = this.loadPlaylist( pathToFile, maxAge );
					// Only if a cancellation has been detected ...
					if ( this.cancelled 
							 || ( this.playlistStore != null && this.playlistStore.isCancelled() )
							 || ( this.expander != null && this.expander.isCancelled() ) ) {
						// Cancellation wins over any result. A playlist that did load is dropped
						// and currentPlaylist is left as it was. The expander check also catches a
						// cancel that arrived during an earlier EXPAND.
						this.updateStatus( PlaylistStatus.CANCELLED_LOADING ); // Set state to "CANCELLED_LOADING".
						this.broadcastError( pathToFile, null ); // Don't do the rest. Broadcast the newly set status and data and return.
						return;
					}										
					if ( pl == null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.dallanor.mor3ba.Audio61066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra( "com.dallanor.mor3ba.PlaylistManager.extra.STATUS", this.status.name() );
						broadcastIntent.putExtra( "com.dallanor.mor3ba.PlaylistManager.extra.FILENAME", pathToFile );
						this.sendBroadcast( broadcastIntent ); // Broadcast message so that if there's anyone waiting for this playlist, he/she can know about it.
					}
					else {
						if ( pl != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.dallanor.mor3ba.Audio61066.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Set before broadcasting so a receiver that calls getCurrentPlaylist
							// sees the new playlist.
							Audio61066_PlaylistManager.currentPlaylist = pl; // Update internal state variable before broadcasting.
							broadcastIntent.putExtra( "com.dallanor.mor3ba.PlaylistManager.extra.FILENAME", pathToFile );
							this.sendBroadcast( broadcastIntent );
						}
					}
				}
			} else if ( "com.dallanor.mor3ba.Audio61066.PlaylistManager.action.EXPAND".equals( action ) ) {
				this.updateStatus( PlaylistStatus.EXPANDING );
				// Retrieve the current playlist from this service's state variable.
				Playlist currPlaylist = Audio61066_PlaylistManager.currentPlaylist;
				if ( currPlaylist != null ) {
					// Retrieve the id of the current playlist so we can use it (possibly, if 
					// we cancel, or cannot use the expanded playlist) upon broadcasting errors.
					String srcPlaylistId = currPlaylist.getId();
					// Retrieve the info that we need in order to expand the playlist from an Intent.
					final int filesResId = intent.getIntExtra( "com.dallanor.mor3ba.PlaylistManager.extra.FILES_RES_ID", 0 ); // If resource id is "0" then it is invalid!!
					final int titlesResId = intent.getIntExtra( "com.dallanor.mor3ba.PlaylistManager.extra.TITLES_RES_ID", 0 ); // If resource id is "0" then it is invalid!!
					final int descrResId = intent.getIntExtra( "com.dallanor.mor3ba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 ); // If resource id is "0" then it is invalid!!
					final int trackTypesResId = intent.getIntExtra( "com.dallanor.mor3ba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String pathToSaveFile = intent.getStringExtra( "com.dallanor.mor3ba.PlaylistManager.extra.FILENAME" );
					// "".equals of a null path is false, so a missing path still honours
					// SAVE_AFTER_EXPANDING. savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals( pathToSaveFile ) ? 
																										 false : intent.getBooleanExtra( "com.dallanor.mor3ba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					Playlist expandedPlaylist = null;
					// Only continue building the playlist if a cancellation has not been detected.
					if ( this.cancelled ) {
						this.updateStatus( PlaylistStatus.CANCELLED_EXPANDING ); // Set state to "CANCELLED_EXPANDING".
						this.broadcastError( null, currPlaylist.getId() ); // Broadcast the newly set status and data.
						return;
					}
					else {
						if ( currPlaylist != null ) {
							// ---------------------------------------
							// Build the expanded playlist from scratch.
							// ---------------------------------------
							Resources res = this.getResources();
							if ( res != null ) {
								// Starts from the current playlist's id, title, description,
								// creation time, version and tracks, then appends tracks from the
								// four resource arrays.
								this.expander = new PlaylistBuilder( currPlaylist.getId(), currPlaylist.getName() );
								if ( this.expander != null ) {
									// A resource id of 0 matches no resource, so getStringArray
									// throws Resources.NotFoundException.
									try {
										String[] fileNames = res.getStringArray( filesResId );
										String[] titles = res.getStringArray( titlesResId );
										String[] descriptions = res.getStringArray( descrResId );
										String[] trackTypes = res.getStringArray( trackTypesResId );
										expandedPlaylist = this.expander.setDescription( currPlaylist.getDescription() )
																										  .setCreationTime( currPlaylist.getCreatedAt() )
																										  .setVersion( currPlaylist.getVersion() )
																										  .setTracks( currPlaylist.getTracks() )
																										  .addTracks( fileNames, titles, descriptions, trackTypes )
																										  .build();
									} catch ( Resources.NotFoundException e ) {
										e.printStackTrace(); // No playlist is built, so ERROR_EXPANDING is reported.
									}
								}
							}
						}
					}
					// Only if a cancelled signal has been detected ...
					if ( this.expander != null && expander.isCancelled() ) {
						this.updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, srcPlaylistId );						
					}
					else if ( expandedPlaylist != null ) {
						this.updateStatus( PlaylistStatus.EXPANDED );
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.dallanor.mor3ba.Audio61066.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Set before broadcasting so receivers reading getCurrentPlaylist get the
						// expanded playlist.
						Audio61066_PlaylistManager.currentPlaylist = expandedPlaylist; // Update internal state variable *before* broadcasting.
						// Receivers get only the id, and the playlist itself is read through
						// getCurrentPlaylist.
						broadcastIntent.putExtra( "com.dallanor.mor3ba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId() );
						this.sendBroadcast( broadcastIntent );
						// Save the expanded playlist to disk if the client code requested it
						// and a non-empty save file name has been provided.
						if ( saveAfterExpanding )
							this.savePlaylist( expandedPlaylist, pathToSaveFile );
					}
					else {
						// Reached when resources, an array or the builder were unavailable or build returned
						// null.
						this.updateStatus( PlaylistStatus.ERROR_EXPANDING ); // ... or broadcast an error of some sort.
						this.broadcastError( null, srcPlaylistId );
					}
				}
				else {
					// Report that we cannot carry on with playlist expansion.
					this.updateStatus( PlaylistStatus.ERROR_EXPANDING );
					// There is no current playlist to expand, so the error carries neither path
					// nor id.
					this.broadcastError( null, null );
				}
			} else if ( "com.dallanor.mor3ba.Audio61066.PlaylistManager.action.SAVE".equals( action ) ) {
				this.updateStatus( PlaylistStatus.SAVING );
				final String pathToSaveFile = intent.getStringExtra( "com.dallanor.mor3ba.PlaylistManager.extra.FILENAME" );
				// Saves whatever currentPlaylist holds. If nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				this.savePlaylist( Audio61066_PlaylistManager.currentPlaylist, pathToSaveFile );
			} else if ( "com.dallanor.mor3ba.Audio61066.PlaylistManager.action.CANCEL".equals( action ) ) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}	
	
	/**
	 * All cancellation is handled here.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.dallanor.mor3ba.Audio61066.PlaylistManager.action.CANCEL".equals( action ) ) {
				// If our "cancelled" flag had been false it is set to true now.
				// If it is already set to true (which should not cause any problem) 
				// you still get what you want: it is set to true.
				cancelled = true;
				// -----------------------------------------------------------------
				// Cancel both a potentially ongoing "load" or "save" playlist job...
				// -----------------------------------------------------------------
				if ( this.playlistStore != null ) {
					// Covers a load or a save alike, unlike onDestroy, which spares a save in
					// progress.
					this.playlistStore.state = JobState.CANCELLED;
				}
				// ---------------------------------------------------------------
				// ...Or a playlist *expansion* job that may be currently in place.
				// ---------------------------------------------------------------
				if ( this.expander != null ) {
					this.expander.cancel(); // Signal a cancel for the expander.
				}
				// Call stopSelf() in order to ask the system to destroy this service.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId );
	}	
}
