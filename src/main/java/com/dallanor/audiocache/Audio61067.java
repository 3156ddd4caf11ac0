/*
 * Presents one playlist as a list with transport controls. Row clicks, buttons, the seek bar, the
 * shuffle and repeat indicators and the long-press menu become startService intents for
 * AudioService or calls on the bound service, while downloads and deletes go to AudioCacheService.
 * Playback broadcasts come back through Audio61067_AudioServiceReceiver, which calls the
 * package-private helpers here such as setTrackTitle, updatePlayButtons, updateSeekBar and the
 * progress indicator start and stop. Shuffle and repeat modes live in shared preferences and are
 * read back whenever a playlist is built or a menu is prepared. Track info is fetched in two
 * stages: dialog 3 shows progress while a task runs, and its callback fills the trackInfo fields
 * and opens dialog 2.
 */
package com.dallanor.audiocache;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one playlist with transport controls. It binds to AudioService in onStart and
 * unbinds in onStop. The playlist is either built directly from the R.array.Audio61067_track_*
 * resources or, when it needs expansion, loaded or expanded by Audio61067_PlaylistManager and
 * delivered back through Audio61067_PlaylistManagerReceiver.
 */
public class Audio61067 extends SherlockListActivity implements View.OnClickListener
{
	private boolean configChanging;
	
	/**
	 * View fields start null and are found with findViewById by the helper that first needs them,
	 * so those helpers null-check them; onStop nulls titleView and seekBar to force a fresh
	 * lookup.
	 */
	TextView timeCurrent;
	private TextView timeTotal;
	SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. The progress
	 * listener and the service receiver compare it with R.string.no_track, and it survives
	 * recreation under "StatusText".
	 */
	String statusText;
	
	/**
	 * Static, so one helper serves every instance of this screen; onCreate asks it for the action
	 * bar title with the key "list".
	 */
	private static ListTitleHelper titleHelper = new ListTitleHelper();
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeHelper.getThemeId only while it is still
	 * -1.
	 */
	int themeId = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;
	AudioService audioService;
	AudioCacheService audioCacheService;
	private TextView titleView;
	private View trackInfoView;
	/**
	 * When true, the next bindListAdapter call with a bound service and a playlist may start track
	 * 0 and then clears the flag; onCreate resets it to false.
	 */
	boolean pendingScroll;
	/**
	 * Offset from list row positions to playlist indices: playlist index = row + indexOffset, so
	 * row 2 with an offset of 1 is playlist item 3. The goto_current_track menu item applies it in
	 * reverse.
	 */
	private int indexOffset;
	
	/**
	 * serviceBound and bindRequested together keep onStart from binding twice. bindRequested is
	 * cleared on connect, or in onStop, which unbinds a bound or requested service.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * The running track info task, kept so cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose track info is being requested. It is set before showDialog(3), read by
	 * onPrepareDialog to start the request, cleared by the task callbacks, and saved as
	 * "GettingTrackInfo" so a recreated activity knows a request was under way.
	 */
	AudioItem pendingItem;

	private ImageView backgroundImage;

	/**
	 * ListView state read in onRestoreInstanceState and applied once in onResume, then cleared.
	 */
	private Parcelable listState;

	/**
	 * Whether the "Refresh" menu item is shown in the ActionBar.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Whether the playlist uses the playlist expansion feature.
	 */
	private boolean playlistExpandable;

	/**
	 * The Refresh item, found only when needRefreshAction held during onCreateOptionsMenu; null
	 * otherwise, and then showing or hiding the refresh spinner leaves the menu alone.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed so onCreateOptionsMenu can replay it;
	 * saved in the Bundle as "StartProgressWhenActionReady".
	 */
	private boolean refreshPending;
	private int rotation = -1;
	
	/**
	 * One Toast instance, created lazily and reused by showToast for every message.
	 */
	private Toast toast = null;
	
	/**
	 * Null until built in onCreate or delivered by the playlist manager, so methods that read it
	 * check for null first.
	 */
	Playlist playlist;

	boolean hasPending = false;
	
	boolean cacheServiceBound;
	View playIndicator;
	boolean blinkVisible;
	private Audio61067_AudioServiceReceiver audioReceiver;
	private Audio61067_SetRingtoneReceiver ringtoneReceiver;
	private Audio61067_PlaylistManagerReceiver playlistReceiver;
	/**
	 * True while dialog 2 holds valid track info and cleared when a request is cancelled. It is
	 * saved in the Bundle, and when set at recreation it makes onCreate request the playlist with
	 * a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * These fields feed the rows of dialog 2 in onPrepareDialog. They are filled by the task
	 * callbacks, cleared by the dialog's OK and cancel handlers, and saved in the Bundle so the
	 * dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the ScrollView in dialog 2, captured in onSaveInstanceState and reapplied
	 * by onPrepareDialog; reset to 0 when the dialog closes.
	 */
	int scrollOffsetTop;
	CacheRefreshTask refreshTask;
	private static boolean initialized = true;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private TrackInfoTask loadingTask;

	/**
	 * Created with the activity, so it is tied to the looper of the thread that constructs it; it
	 * carries progressUpdater and the toasts posted from track info callbacks.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Whether or not to show "Set As -> Ringtone" in the long-click context menu. 
	 * Only applies if the player is running on a Phone device.
	 */
	private boolean enableRingtone = true;

	/**
	 * Whether or not to show "Set As -> Notification Sound" in the long-click context menu.
	 */
	private boolean enableNotification = true;
	
	/**
	 * Whether or not to show "Set As -> Alarm Sound" in the long-click context menu.
	 */
	private boolean enableAlarm = true;
	
	/**
	 * Whether or not to show "Share" in the long-click context menu.
	 */
	private boolean enableShare = true;

	/**
	 * Whether to enable share as an action button in the ActionBar.
	 */
	private boolean enableShareAction = true;
	
	
	/**
	 * Sets a track from the playlist as either the Ringtone, Notification Tone, or Alarm Sound.
	 **/
	private void setAsRingtone(int index, int ringtoneType)
	{
		AudioItem item = null;

		// The no-storage and live-stream toasts call ringtoneLabel, which throws
		// IllegalArgumentException for any type other than the three RingtoneManager constants, so
		// callers must pass one of those.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(Audio61067.this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(playlist != null)
		{
			// isValidIndex guards getItem, so an out-of-range index ends in the "could not get
			// selected item" toast.
			item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

			if(item != null)
			{
				if(!item.getTrackType().isLiveStream())  // This is not a stream
				{
					// Only TYPE_RINGTONE is refused on a device without a phone radio;
					// notification and alarm sounds can still be set there. isPhoneCapable counts
					// a missing TelephonyManager as capable.
					if(!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio61067.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					// The work runs in SetRingtoneService, and its outcome comes back as a
					// broadcast to Audio61067_SetRingtoneReceiver.
					Intent intent = new Intent(Audio61067.this,  SetRingtoneService.class);
					// The extras use the com.dallanor.mor3ba.SetRingtoneService key prefix and
					// must match the keys SetRingtoneService reads.
					intent.putExtra("com.dallanor.mor3ba.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dallanor.mor3ba.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.dallanor.mor3ba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent); 
				}
				else  // Item is stream
				{
					Toast.makeText(Audio61067.this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio61067.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio61067.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Requests that playlist be loaded by the PlaylistManager, if necessary. 
	 * Data will be available and set in this activity's playlist member through its broadcast receiver.
	 */
	private void requestPlaylistLoad(long maxAgeInMillisecs)
	{
		// Uses the same manager class and file name, "Audio61067_playlist.json", as savePlaylist
		// and expandPlaylist. The max age goes to the manager unchanged; onCreate passes one day
		// or 0, and onRestart passes one day.
		Intent intent = new Intent("com.dallanor.mor3ba.Audio61067.PlaylistManager.action.LOAD", null, this, Audio61067_PlaylistManager.class);
		intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.FILENAME", "Audio61067_playlist.json");
		intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}
	
	/**
	 * Callbacks for the AudioService binding made in onStart or playTrack; Android delivers them
	 * on the main thread.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// A null binder returns early and leaves bindRequested set, so onStart does not bind
			// again until onStop unbinds.
			if(service == null) return;
			
			bindRequested = false;
			serviceBound = true;
			// The binder must be a LocalBinder; any other type throws ClassCastException here.
			audioService = (AudioService) ((LocalBinder)service).getService();
			
			if(audioService != null && playlist != null)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// The service already plays this playlist, so hand it the list shown here.
				if(sameList)
				{
					// The list is pushed and auto-advance turned off only while the service is
					// actively playing and this list already has an adapter.
					if(audioService.isPlaybackActive())
					{
						if(getListAdapter() != null)
						{
							audioService.setPlaylist(playlist);									
							audioService.commitPlaylist();
							audioService.setAutoAdvance(false);
						}
					}
				}
				else
				{
					// For a different playlist the indicators are set from the stored preferences,
					// not from the service.
					updateIndicators();
				}

				// Runs whether or not the service plays this playlist; for another playlist
				// updateSeekBar disables the bar.
				updateSeekBar();

				setTrackTitle(audioService.getNowPlayingText());
				
				// The elapsed-time display runs only for this playlist and only in the Playing or
				// Paused state.
				if(isPlaylistActive())
				{
					PlaybackState state = audioService.getState();

					if(state == PlaybackState.Playing || state == PlaybackState.Paused)
					{
						startProgressIndicator();
					}
				}
			}				
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Called when the service's process goes away; with audioService null, every caller
			// that checks it skips service work.
			audioService = null;
			serviceBound = false;
		}
		
	};

	/**
	 * Bound in onStart and unbound in onStop. While audioCacheService is null, download and delete
	 * fall back to startService intents, cancel does nothing, and isTrackCached returns false.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((LocalBinder)binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheService = null;
		}
	};

	/**
	 * Builds share text for one item: the title, then whichever of artist, album and year are
	 * non-empty in parentheses joined by ", ", then the URI when hasShareableUrl holds, all
	 * wrapped in R.string.listening_to. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". With no title, the URI alone is used, without parentheses or a
	 * second URI.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		
		if(item != null)
		{
			nowPlaying = item.getTitle();
			
			if(nowPlaying == null || nowPlaying.length() <= 0)
			{
				String url = item.getUri();
				
				if(url != null && url.length() > 0)
				{
					nowPlaying = item.getUri();
				}
				else
				{
					nowPlaying = "";
				}
				
			}
			else
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = artist != null && artist.length() > 0; 
				boolean hasAlbum = album != null && album.length() > 0; 
				boolean hasYear = year != null && year.length() > 0;
				
				if(hasArtist || hasAlbum || hasYear)
				{
					nowPlaying += " (";
					
					if(hasArtist)
					{
						nowPlaying += artist;
						
						if(hasAlbum)
							nowPlaying += ", " + album;
						
						if(hasYear)
							nowPlaying += ", " + year;
					}
					else if(hasAlbum)
					{
						nowPlaying += album;
						
						if(hasYear)
							nowPlaying += ", " + year;
					}
					else if(hasYear)
					{
						nowPlaying += year;
					}
					
					nowPlaying += ")";
				}
				
				if(item.hasShareableUrl())
				{
					if(nowPlaying.length() > 0)
						nowPlaying += " ";
					
					nowPlaying += item.getUri();
				}
					
			}
		}
		
		return getString(R.string.listening_to, nowPlaying);
	}

	/** Drives the elapsed time display while a track is playing. **/
	ProgressIndicator progressIndicator = new ProgressIndicator(new ProgressIndicator.ProgressListener()
	{
		@Override
		public void onProgressUpdated(ProgressIndicator caller)
		{
			// Each callback checks that caller is the indicator held in this field, so events from
			// any other ProgressIndicator instance are ignored.
			if(progressIndicator != null && progressIndicator == caller)
			{
				if(audioService != null)
				{
					setCurrentTime(TimeFormat.format(audioService.getCurrentPosition()));
					
					// The indicator stops itself once the service reports Stopped, or at once when
					// the service is unbound.
					if(audioService.getState() == PlaybackState.Stopped)
					{
						progressIndicator.stop();
					}
				}
				else
					progressIndicator.stop();
			}
		}

		@Override
		public void onProgressRunning(ProgressIndicator caller)
		{
			if(progressIndicator != null && progressIndicator == caller)
			{
				if(timeCurrent != null)
					timeCurrent.setVisibility(View.VISIBLE);

				if(audioService != null)
				{
					PlaybackState state = audioService.getState();

					// A track still preparing shows 0:00 and an empty seek bar until its first
					// position update.
					if(state == PlaybackState.Preparing)
					{
						setCurrentTime("0:00");
						if(seekBar != null) seekBar.setProgress(0);
					}
				}
			}
		}

		@Override
		public void onProgressStopped(ProgressIndicator caller)
		{
			if(progressIndicator != null && progressIndicator == caller)
			{
				// After a stop the elapsed time is hidden, except while the title shows the
				// no_track text, which keeps it visible.
				if(audioService != null && audioService.getState() == PlaybackState.Stopped)
				{
					if(timeCurrent != null && (statusText == null || !statusText.equals(getString(R.string.no_track))))
					{
						timeCurrent.setVisibility(View.INVISIBLE);
					}
				}
			}
		}		
	});
	
	/**
	 * Applies the mode in four places: the service, this playlist, the indicator, and the
	 * "REPEAT_MODE" key in the shared "com.dallanor.mor3ba.AudioActivity" preferences. It is stored
	 * as the enum name, and getRepeatMode reads it back with valueOf.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.dallanor.mor3ba.AudioActivity", MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes the change before returning, so the next getRepeatMode call reads
				// the new name.
				editor.commit();
			}
		}
		
		if(toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Sets the order on this playlist and on the service's playlist, reshuffling for SHUFFLE, then
	 * updates the indicator and stores the enum name under "PLAYLIST_MODE", where getPlaylistMode
	 * reads it back with valueOf.
	 */
	private void setShuffleMode(PlayOrder mode, String toastText)
	{
		if(playlist != null)
		{
			playlist.setPlayOrder(mode);

			if(mode == PlayOrder.SHUFFLE)
			{
				// Each SHUFFLE call reshuffles, so picking shuffle again while already shuffled
				// produces a new order.
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

		if(serviceList != null)
		{
			serviceList.setPlayOrder(mode);

			// Shuffle the service's list as well, unless it already includes this playlist.
			if(mode == PlayOrder.SHUFFLE
					&& (playlist == null || !serviceList.hasSameOrder(playlist)))
			{
				// hasSameOrder is checked after the local shuffle, so a service list already in
				// the new order is not shuffled a second time; with no local playlist the service
				// list is shuffled.
				serviceList.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.dallanor.mor3ba.AudioActivity", MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// The toast is created once with empty text and reused; each message replaces its text
			// and shows it again.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if(repeatModeIndicator != null)
		{
			// Any mode other than ALL_TRACKS and ONE_TRACK shows the repeat-off icon.
			switch(mode)
			{
				case ALL_TRACKS:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;

				case ONE_TRACK:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;

				case OFF:
				default:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/** Called when shuffle mode and playlist have been loaded or changed. */
	private void updateShuffleIndicator(PlayOrder mode)
	{
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

		if(shuffleIndicator != null)
		{
			// Any order other than SHUFFLE shows the shuffle-off icon.
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
					
			}
		}
	}

	/** Updates the shuffle and repeat indicators from the stored modes. */
	void updateIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/** Returns whether or not playlist is the same as being currently managed by the audio service. */
	final boolean isPlaylistActive()
	{
		// Prev, next, the play buttons, the seek bar and the service receiver use this to choose
		// between commanding the service and acting locally; false while the service is unbound or
		// no playlist is loaded.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
	}
	
	void updatePlayButtons(boolean playing)
	{
		// Pause shows only while playing this screen's playlist and Play shows otherwise, so
		// playback of another playlist leaves Play visible here.
		boolean showPauseButton = playing && isPlaylistActive();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		} 

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/** Returns whether the track at the given URI has been downloaded to the cache. */
	boolean isTrackCached(String uri)
	{
		// getPath maps the URI to the cache's local file path; a track counts as cached once that
		// file exists.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track selected
	 * when the service already plays the same playlist.
	 */
	void syncServicePlaylist(Playlist newList)
	{
		if(audioService != null && newList != null)
		{
			Playlist actualPlaylist = audioService.getPlaylist();

			// When the service holds no playlist, newList is handed over with its own index and
			// state.
			if(actualPlaylist != null)
			{
				Playlist.prepare();

				// If the service already holds the list shown here (isSameAs), no index search is
				// needed and only the playback state is copied.
				if(!actualPlaylist.isSameAs(playlist))
				{
					// A service busy with a different playlist keeps it; newList is not handed
					// over at all.
					if(!actualPlaylist.isSamePlaylist(newList))
					{
						return;
					}

					// The service's own index is kept while it still points at the item actually
					// playing. Otherwise the item is searched in newList by identity, then by URI.
					// Example: the service list is at index 3, but the playing item sits at 5 in
					// newList, so newList.setCurrentIndex(5).
					int index = actualPlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSameItem(actualPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem actuallyPlaying = audioService.getCurrentItem();

						if(actuallyPlaying != null)
						{
							index = newList.indexOfItem(actuallyPlaying);

							if(index == -1)
							{
								index = newList.indexOfUri(actuallyPlaying.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}

					// If the playing item is not found, index stays -1 and newList keeps its own
					// current index.
					if(newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state into newList before the hand-off.
				newList.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(newList);
			audioService.commitPlaylist();
		}
	}

	private void setTotalTime(String str)
	{
		if(timeTotal == null)
		{
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		
		if(timeTotal != null)
			timeTotal.setText(str);
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String ringtoneLabel(int type)
	{
		String label = "";
		
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return label;
	}

	void setCurrentTime(String str)
	{
		// Looked up on first use; without a time_current view in the layout, the call does
		// nothing.
		if(timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		
		if(timeCurrent != null)
			timeCurrent.setText(str);
	}

	/**
	 * Sets the title/status for the currently playing media.
	 * @param str The status text to be displayed.
	 */
	final void setTrackTitle(String str)
	{
		// statusText is stored before the view lookup, so it holds the text even when the view is
		// missing; the service receiver and onSaveInstanceState read it.
		statusText = str;

		if(titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if(titleView != null)
			titleView.setText(str);
	}

	/**
	 * Reads the stored enum name from the shared "com.dallanor.mor3ba.AudioActivity" preferences,
	 * defaulting to OFF when the key is absent; valueOf throws IllegalArgumentException for a name
	 * that is not a RepeatMode constant. The playlist and service are consulted only when
	 * getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dallanor.mor3ba.AudioActivity", MODE_PRIVATE);

		if(prefs != null)
		{
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.getRepeatMode();
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
	 */
	final PlayOrder getPlaylistMode()
	{
		PlayOrder mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dallanor.mor3ba.AudioActivity", MODE_PRIVATE);

		if(prefs != null)
		{
			mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}

		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.getPlayOrder();
			else if(audioService != null)
				mode = audioService.getPlayOrder();
			else
				mode = PlayOrder.SEQUENTIAL;
		}

		return mode;
	}

	/** Saves ListView's current index and relative top position (roughly equal to scrolling within the list) to a preference. */
	private void saveListPosition()
	{
		// top is the pixel offset of the first visible row from the list's top; index 12 with top
		// -30 means row 12 sits 30 pixels above the edge. bindListAdapter restores both with
		// setSelectionFromTop.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null ? 0 : v.getTop()); 
		// getPreferences gives this activity's own preferences file, separate from the shared file
		// holding the shuffle and repeat modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// The playback state name and current index are written only when a playlist
				// exists.
				if(playlist != null)
				{
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}

		}
	}

	/** Starts the progress indicator and shows the elapsed time. */
	void startProgressIndicator()
	{
		// Nothing starts until timeCurrent has been found by setCurrentTime, so a call before any
		// time was shown does nothing.
		if(progressIndicator != null && timeCurrent != null)
		{
			progressIndicator.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/** Stops the progress indicator, if any. */
	void stopProgressIndicator()
	{
		if(progressIndicator != null)
		{
			progressIndicator.stop();
		}
	}

	/** Moves the seek bar and elapsed time back to the start. */
	void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/** Returns whether this device has phone capability. 
	 * 
	 * @return Whether the device has Phone capability (true if TelephonyManager exists and it's type is not NONE). */
	private boolean isPhoneCapable()
	{
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// Assume device is capable of phone if we can't determine otherwise.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds a "share intent" describing what is being listened to.
	 * 
	 * @return An Intent with an action and data/type that defines what to share.
	 */
	private Intent buildShareIntent()
	{
		// Text is chosen in order: the service's now-playing text when it is prepared (skipping
		// the no_track text), plus the current item's shareable URL; else this playlist's current
		// item through nowPlayingText; else the app title. The service branch is used even when it
		// plays another playlist.
		String shareText = "";

		// Have AudioService? Source the now-playing info from it.
		if(audioService != null && audioService.isPrepared())
		{
			String title = audioService.getNowPlayingText();

			if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				shareText = getString(R.string.listening_to, title);
			}

			AudioItem item = audioService.getCurrentItem();
			if(item != null && item.hasShareableUrl())
			{
				if(shareText.length() > 0)
					shareText += " ";
				shareText += item.getUri();
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem item = playlist.getCurrentItem();
			shareText = nowPlayingText(item);
		}

		if(shareText.length() == 0)
		{
			shareText = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
		}

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	/** Shows progress bar animation on the Refresh menu item, meaning we are refreshing (expanding) the playlist. */
	private void showRefreshIndicator()
	{
		// Before onCreateOptionsMenu has found the Refresh item, the request is kept in
		// refreshPending and shown once the menu is built.
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	/** Hides progress bar animation on the Refresh menu item, if it's showing. */
	final void hideRefreshIndicator()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		// Cleared even without a menu item, so a spinner request made before the menu existed is
		// dropped.
		refreshPending = false;
	}

	/**
	 * seekBar is looked up again on every call because onStop nulls it. Max and progress use the
	 * units of getDuration and getCurrentPosition, the same values passed to TimeFormat. -1 from
	 * either means unknown and shows "0:00". The bar is enabled only when the service plays this
	 * playlist.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if(seekBar != null)
		{
			if(audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when titleView has not been looked
					// up; playTrack and onStop null titleView to force this refresh.
					if(titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int seekPos = audioService.getCurrentPosition();

					if(seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormat.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if(duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// While playing, progressUpdater is posted one second later and keeps
					// reposting itself.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
				else
				{
					// No track has been prepared yet.
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. Touching the thumb removes progressUpdater
				// posts from handler; releasing it seeks the service to the thumb's value, in
				// getCurrentPosition units, and posts progressUpdater at once.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
				
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						if(audioService != null)
						{
							audioService.seekTo(seekBar.getProgress());
							handler.post(progressUpdater);
						}
					}
				
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						handler.removeCallbacks(progressUpdater);
					}
				
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
					}
				});
	
				// Button state follows isPlaying; updatePlayButtons also requires this playlist to
				// be the service's.
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				// With no service or another playlist playing, the bar is disabled and keeps its
				// last progress.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Moves the seek bar to the service position and reposts itself each second only while
	 * isPlaying holds; a stop, an unbound service or the null seekBar after onStop ends the chain.
	 */
	Runnable progressUpdater = new Runnable()
    { 
       @Override
       public void run()
       {
    	      if(audioService != null && seekBar != null && audioService.isPlaying())
    	      { 
    	    	  seekBar.setProgress(audioService.getCurrentPosition()); 
    	    	  
    	    	  handler.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS); 
    	      } 
       } 
    }; 

    /** Save current playlist to storage. Asynchronous (calls PlaylistManager). */
	final void savePlaylist()
	{
		// The playlist is passed through the manager's static setCurrentPlaylist before the SAVE
		// intent starts, because the intent carries only the file name.
		Intent intent = new Intent("com.dallanor.mor3ba.Audio61067.PlaylistManager.action.SAVE", null, this, Audio61067_PlaylistManager.class);
		intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.FILENAME", "Audio61067_playlist.json");
		Audio61067_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		ActivityTracker.backPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			
			if(id == R.id.play)
			{
				// Play hands this playlist to the service and starts at its current index, or 0
				// with no playlist; nothing happens before the service is bound.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.commitPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dallanor.mor3ba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dallanor.mor3ba.extra.PLAYER_TYPE", 0);
					startService(intent);

					Analytics.trackEvent("Audio", "Play", "Audio61067");
				}
			}
			else if(id == R.id.pause)
			{
				// Pause and stop send their actions to the service whichever playlist it is
				// playing.
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// With the service on this playlist, prev and next go to the service; otherwise
				// only the local index moves and the rows redraw, with no playback.
				if(isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();	
						
						// Update the UI to reflect the new index...						
						BaseAdapter ad = (BaseAdapter)getListAdapter();
				
						if(ad != null)
						{
							ad.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);	
						
						// Update the UI to reflect the new index...						
						BaseAdapter ad = (BaseAdapter)getListAdapter();
				
						if(ad != null)
						{
							ad.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle_box)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored order.
				PlayOrder mode = getPlaylistMode();

				if(mode == PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat_box)
			{
				// Cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				RepeatMode mode = getRepeatMode();

				switch(mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles the long-click context menu of the item list.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		// The item id is the list row position and the group id picks the action; adding
		// indexOffset turns the row into a playlist index, e.g. row 4 with offset 2 is item 6.
		int index = item.getItemId();
		
		// Items whose id is -1 carry no row and go to the superclass.
		if(index != -1)
		{
			handled = true;
			index += indexOffset;  // Offset by playlist index.
			switch(item.getGroupId())
			{
				case 1:
					if(enableRingtone)
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					if(enableNotification)
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
		
				case 3:
					if(enableAlarm)
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
					
				case 4:
					// Share builds its text from the pressed row's item rather than from the
					// current track.
					if(enableShare)
					{
						AudioItem audioItem = null;
						Intent intent = null;
						
						if(playlist != null)
						{
							audioItem = playlist.getItem(index);
	
							if(audioItem != null)
							{
								String shareText = nowPlayingText(audioItem);
								
								if(shareText.length() == 0)
									shareText = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
	
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
		
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				
				case 6:  // Show Track Info
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
		
						if(audioItem != null)
						{
							audioItem.getTrackType().isLiveStream();
							// pendingItem must be set before showDialog(3), since onPrepareDialog
							// for id 3 reads it to start the request.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
					
				// Groups 11 and 12 download with and without autoplay; both skip live streams and
				// non-downloadable items, and send an intent to AudioCacheService when it is not
				// bound.
				case 11:
					if(playlist != null) 
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, true);  // Autoplay = true
							}
							else
							{
								Intent intent = new Intent("com.dallanor.mor3ba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dallanor.mor3ba.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.dallanor.mor3ba.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.trackEvent("Audio", "Play", "Audio61067");
						}
					}
					break;

				case 12: 
					if(playlist != null) 
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("com.dallanor.mor3ba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dallanor.mor3ba.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.dallanor.mor3ba.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; otherwise nothing happens.
				case 13:
					if(playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;

				// Groups 14 and 15 both play the row's track.
				case 14:
					playTrack(index);
					Analytics.trackEvent("Audio", "Play", "Audio61067");
					break;
						
				case 15: // Play
					playTrack(index);
					Analytics.trackEvent("Audio", "Play", "Audio61067");
					break;
						
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; commitPlaylist and setAutoAdvance(false) are called before
				// the intent is sent.
				case 16: // Pause
					if(audioService != null && playlist != null)
					{
						boolean inThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if(inThisPlaylist && playlist.isCurrentTrack(index))
						{
							audioService.commitPlaylist();
							audioService.setAutoAdvance(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17: // Stop
					if(audioService != null && playlist != null)
					{
						boolean inThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if(inThisPlaylist && playlist.isCurrentTrack(index))
						{
							audioService.commitPlaylist();
							audioService.setAutoAdvance(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				// Reset seeks the current track to 0 and, when the cache service is bound, sets
				// the cached size of the row's URI to 0; for another row only the size is reset.
				// The rows redraw after either change.
				case 18: // Reset
					boolean refreshList = false;
					
					if(audioService != null && playlist != null)
					{
						boolean inThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if(inThisPlaylist && playlist.isCurrentTrack(index))
						{
							audioService.commitPlaylist();
							audioService.setAutoAdvance(false);
							audioService.seekTo(0);

							if(audioCacheService != null)
							{
								audioCacheService.setSize(playlist.getItemUri(index), 0);
							}
							refreshList = true;
						}
						else
						{
							if(audioCacheService != null)
							{
								audioCacheService.setSize(playlist.getItemUri(index), 0);
								refreshList = true;
							}
						}
					}
					
					if(refreshList)
					{
						BaseAdapter ad = (BaseAdapter)getListAdapter();
						
						if(ad != null)
						{
							ad.notifyDataSetChanged();
						}
					}
					break;

				// Delete asks the cache to delete the row's URI, by a direct call or by a DELETE
				// intent when the cache service is unbound.
				case 19: // Delete cache
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.dallanor.mor3ba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dallanor.mor3ba.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}		
		
		return handled;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The controls are inflated from a ViewStub; setInflatedId(View.NO_ID) lets the inflated
		// layout keep its own root id, and the stub is hidden if inflation yields no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if(view == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView tv = (TextView)view.findViewById(R.id.track_title);
				if(tv != null)
				{
					try
					{
						tv.setTextColor(Color.parseColor("#bebebe"));
					}
					catch(IllegalArgumentException ex){}
				}
			}
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		
		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if(shuffleIndicatorBox != null)
			shuffleIndicatorBox.setOnClickListener(this);

		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if(repeatIndicatorBox != null)
			repeatIndicatorBox.setOnClickListener(this);

		Analytics.init(this);
		
		if(themeId == -1)
		{
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			ThemeHelper.setupActionBar(actionBar, false, titleHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView lv = getListView();
		// Registering makes a long press call onCreateContextMenu and then onContextItemSelected.
		registerForContextMenu(lv);
		
	    backgroundImage = (ImageView)findViewById(R.id.background_image);
	    if(backgroundImage != null) 
	    {
	        ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio61067_background_image);
	    }
		
	    boolean restoringTrackInfo;
	    // restoringTrackInfo is true when a track info request was in flight or dialog 2 was open;
	    // it makes the playlist request below use a max age of 0.
	    if(savedInstanceState != null)
	    {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	restoringTrackInfo = pendingItem != null || showingTrackInfo;
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	scrollOffsetTop = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
		    statusText = savedInstanceState.getString("StatusText");
		    if(statusText != null)
		    {
		    	setTrackTitle(statusText);
		    }

	    	// The refresh flags come back from the Bundle so the spinner and Refresh item reappear
	    	// after recreation.
	    	refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    else
	    {
	    	restoringTrackInfo = false;
	    }
	    
	    pendingScroll = false;

	    // If the manager is already loading, no new request is started and the list waits for the
	    // manager's broadcast; otherwise the playlist is either requested or built from resources.
	    if(!Audio61067_PlaylistManager.isLoading(this))
	    {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio61067_track_types, R.array.Audio61067_track_files);

        	// Does playlist need to be expanded?
	    	if(playlistExpandable)
	    	{
				needRefreshAction = true;
				
				// A saved playlist up to one day old is normally accepted; with track info shown
				// or being restored, 0 is passed.
				long maxAgeInMillisecs = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				requestPlaylistLoad(maxAgeInMillisecs);
	    	}
			else
			{
				// A playlist without expansion is built synchronously from the four resource
				// arrays with the stored shuffle and repeat modes and bound to the list at once.
				playlist = new PlaylistBuilder(this).setName("Audio61067/playlist_461307_477809_61067")
										  .setTracks(this, R.array.Audio61067_track_files,
										 		R.array.Audio61067_track_titles,
										 		R.array.Audio61067_track_descriptions,
										 		R.array.Audio61067_track_types)
										  .setLoadMode(PlaylistLoadMode.AUTOMATIC)
										  .setPlayOrder(getPlaylistMode())
										  .setRepeatMode(getRepeatMode())
										  .setActivityClassName(getClass().getName())
										  .build();

				bindListAdapter(lv);
			}
	    }
	    else
	    {
	    	// Only a fresh start recomputes expandability here; a recreated activity keeps the
	    	// Bundle values.
	    	if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio61067_track_types, R.array.Audio61067_track_files);
				needRefreshAction = playlistExpandable;
			}
	    	
	    	if(Audio61067_PlaylistManager.isExpanding(this))
	    	{
	    		showRefreshIndicator();
	    	}
	    }
		
		// Set the volume controls to set the music stream volume
		// (since that's what the music should use)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.activityCreated(this);
		UpdateChecker.check(this);
		
		// The display rotation is recorded at creation and stays -1 if no display is returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if(display != null)
		{
			rotation = display.getRotation();
		}
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);

    	// For a ListView, menuInfo is an AdapterContextMenuInfo whose position is the row
    	// position.
    	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	AudioItem audioItem = null;
    	int realPosition = info.position + indexOffset;

		// Rows outside the playlist get no items.
		if(playlist != null && playlist.isValidIndex(realPosition))
		{
			audioItem = playlist.getItem(realPosition);
			
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				// Every item uses the row position as its id, not the playlist index;
				// onContextItemSelected adds indexOffset back.
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info); // item id is simply the index.
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// The ringtone entry appears only on phone-capable devices, matching the check in
			// setAsRingtone.
			if(enableRingtone && isPhoneCapable())
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone); // item id is simply the index.
	
			if(enableNotification)
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound); // item id is simply the index.
	
			if(enableAlarm)
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound); // item id is simply the index.
	
			if(enableShare)
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share); // item id is simply the index.
		}
	}

	@Override 
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		// Id 0 is the no-network dialog, id 3 the progress dialog shown while track info is
		// fetched, and id 2 the track info dialog; these managed dialogs are created once and
		// refreshed in onPrepareDialog on each showDialog.
		switch(id)
		{
			case 0:
				dialog = DialogFactory.createNoNetworkDialog(this);
				break;
				
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and clears
				// showingTrackInfo.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
						}
						showingTrackInfo = false;
					}
				});
				break;
				
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);  
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset. Both OK and cancel clear the cached fields, so the next
				// request starts empty.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);  
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
					    {
							trackInfoTitle = null;
							trackInfoArtist = null;
							trackInfoAlbum = null;
							trackInfoYear = null;
							trackInfoShoutcast = null;
							trackInfoDescription = null;
							scrollOffsetTop = 0;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							trackInfoTitle = null;
							trackInfoArtist = null;
							trackInfoAlbum = null;
							trackInfoYear = null;
							trackInfoShoutcast = null;
							trackInfoDescription = null;
							scrollOffsetTop = 0;
						}
					}).create();
				
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If we have a share target, enable sharing and show "Share" action button.
		if(enableShareAction)
		{
			MenuItem menuShare = menu.findItem(R.id.share);
			if(menuShare != null)
			{
				ShareActionProvider provider = (ShareActionProvider)menuShare.getActionProvider();
				
				if(provider != null)
				{
					final String HISTORY_FILE_NAME = "share_history.xml";
					provider.setShareHistoryFileName(HISTORY_FILE_NAME);
					// The share intent is built when the menu is created, so it reflects the
					// now-playing state at that moment.
					provider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		ThemeHelper.addMenuItems(inflater, menu);
		
		// Refresh is kept only when needRefreshAction holds; otherwise refreshMenuItem is null and
		// the spinner calls leave the menu alone.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if(refreshPending) // We are in the middle of expanding the playlist, so show progress indicator
			{
				showRefreshIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		ActivityTracker.activityDestroyed(this);
		super.onDestroy();
		
		// Cancels any track info request, then drops the pending item and the service reference.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;
		audioService = null;

		if(backgroundImage != null)
		{
			// Clears the background drawables loaded in onCreate so the view no longer holds them.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);				
			backgroundImage = null;
		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Row position plus indexOffset gives the playlist index; negative results are ignored.
		int realPosition = position + indexOffset;
		
    	if(realPosition >= 0)
    	{
	    	playTrack(realPosition);
			Analytics.trackEvent("Audio", "Play", "Audio61067");
    	}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
        
        switch(item.getItemId())
        {
        	case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

        	case R.id.refresh:
        		// The list position is saved before expanding so bindListAdapter can restore it
        		// when the expanded list is bound.
        		saveListPosition();
        		expandPlaylist();
				Analytics.trackEvent("Audio", "Refresh", "Audio61067");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
        		break;
	
        	case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
        		break;

        	// These two cases leave handled false, so the item is also offered to
        	// ThemeHelper.handleMenuItem and the superclass.
        	case R.id.shuffle_mode_on:
        		setShuffleMode(PlayOrder.SHUFFLE, null);
        		break;
	
        	case R.id.shuffle_mode_off:
        		setShuffleMode(PlayOrder.SEQUENTIAL, null);
	    		break;
        		
        	case R.id.repeat_mode_off:
        		// Repeat items act only with a playlist loaded; otherwise they pass on to
        		// ThemeHelper and the superclass.
        		if(playlist != null)
        		{
        			setRepeatMode(RepeatMode.OFF, null);
        			handled = true;
        		}
	    		break;

        	case R.id.repeat_mode_single:
        		if(playlist != null)
        		{
        			setRepeatMode(RepeatMode.ONE_TRACK, null);
        			handled = true;
        		}
	    		break;

        	case R.id.repeat_mode_all:
        		if(playlist != null)
        		{
        			setRepeatMode(RepeatMode.ALL_TRACKS, null);
        			handled = true;
        		}
	    		break;

        	// Scrolls to the current track's row (playlist index minus indexOffset) only when the
        	// service plays this playlist and it has a current index; otherwise a toast says there
        	// is none.
        	case R.id.goto_current_track:
        	{
        		if(playlist != null)
        		{
        			AudioService service = audioService;
        			if(service != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.getCurrentIndex() != -1)
        			{
        				getListView().setSelection(playlist.getCurrentIndex() - indexOffset);
        				return true;
        			}
        		}
        		
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
        		break;
        	}
        	
       		default:
        		break;
        	
        }

        // Unhandled items go to ThemeHelper first, then to the superclass.
        if(!handled)
        {
        	handled = ThemeHelper.handleMenuItem(this, item);        	
        	if(!handled)
        	{
        		handled = super.onOptionsItemSelected(item);
        	}
        }
        
		return handled;
	}

	@Override
	protected void onPause()
	{
		ActivityTracker.activityPaused(this);
		super.onPause();
		
		// The list position is saved on each pause so bindListAdapter can restore it later.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled only while showingTrackInfo holds and its view exists. The artist,
		// album, year, shoutcast and description rows show only when their text is non-empty; an
		// empty title shows track_has_no_title instead of being hidden.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
	    	{
				TextView tv;
				
	        	tv = (TextView) trackInfoView.findViewById(R.id.title_text);
	        	if(tv != null)
					{
	        		if(trackInfoTitle != null && trackInfoTitle.length() > 0)
	        		{
	        			tv.setText(trackInfoTitle);
	        		}
	        		else
	        		{
						tv.setText(getString(R.string.track_has_no_title));
	        		}
					}
	             
	        	
	        	View artistTagView = trackInfoView.findViewById(R.id.artist_heading);
	        	final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
	        	tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	if(trackInfoArtist != null && trackInfoArtist.length() > 0)
	        	{
	        		if(artistTagView != null)
	        			artistTagView.setVisibility(View.VISIBLE);
	        		if(artistLineView != null)
	        			artistLineView.setVisibility(View.VISIBLE);
	        		if(tv != null)
					{
		        		tv.setText(trackInfoArtist);
		        		tv.setVisibility(View.VISIBLE);
					}
	             }
	             else 
	             {
	        		if(artistTagView != null)
	        			artistTagView.setVisibility(View.GONE);
	        		if(artistLineView != null)
	        			artistLineView.setVisibility(View.GONE);
	        		if(tv != null)
	        			tv.setVisibility(View.GONE);
	             }

	        	
	        	View albumTagView = trackInfoView.findViewById(R.id.album_heading);
	        	final View albumLineView = trackInfoView.findViewById(R.id.album_line);
	        	tv = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	             {
	        		if(albumTagView != null)
	        			albumTagView.setVisibility(View.VISIBLE);
	        		if(albumLineView != null)
	        			albumLineView.setVisibility(View.VISIBLE);
	        		if(tv != null)
	        		{
		        		tv.setText(trackInfoAlbum);
		        		tv.setVisibility(View.VISIBLE);
	        		}
	             }
	             else 
	             {
	        		if(albumTagView != null)
	        			albumTagView.setVisibility(View.GONE);
	        		if(albumLineView != null)
	        			albumLineView.setVisibility(View.GONE);
	        		if(tv != null)
	        			tv.setVisibility(View.GONE);
	             }

	        	
	        	View yearTagView = trackInfoView.findViewById(R.id.year_heading);
	        	final View yearLineView = trackInfoView.findViewById(R.id.year_line);
	        	tv = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	if(trackInfoYear != null && trackInfoYear.length() > 0)
	             {
	        		if(yearTagView != null)
	        			yearTagView.setVisibility(View.VISIBLE);
	        		if(yearLineView != null)
	        			yearLineView.setVisibility(View.VISIBLE);
	        		if(tv != null)
					{
		        		tv.setText(trackInfoYear);
		        		tv.setVisibility(View.VISIBLE);
					}
	             }
	             else 
	             {
	        		if(yearTagView != null)
	        			yearTagView.setVisibility(View.GONE);
	        		if(yearLineView != null)
	        			yearLineView.setVisibility(View.GONE);
	        		if(tv != null)
	        			tv.setVisibility(View.GONE);
	             }
	        	
	        	View shoutcastTagView = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
	        	tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	             {
	        		if(shoutcastTagView != null)
	        			shoutcastTagView.setVisibility(View.VISIBLE);
	        		if(shoutcastLineView != null)
	        			shoutcastLineView.setVisibility(View.VISIBLE);
	        		if(tv != null)
					{
	        			tv.setText(trackInfoShoutcast);
	        			tv.setVisibility(View.VISIBLE);
					}
	             }
	             else 
	             {
	        		if(shoutcastTagView != null)
	        			shoutcastTagView.setVisibility(View.GONE);
	        		if(shoutcastLineView != null)
	        			shoutcastLineView.setVisibility(View.GONE);
	        		if(tv != null)
	        			tv.setVisibility(View.GONE);
	             }
	        	
	        	final View descriptionTagView = trackInfoView.findViewById(R.id.description_heading);
	        	final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
	        	tv = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	if(trackInfoDescription != null && trackInfoDescription.length() > 0)
	             {
	        		if(descriptionTagView != null)
	        			descriptionTagView.setVisibility(View.VISIBLE);
	        		if(descriptionLineView != null)
	        			descriptionLineView.setVisibility(View.VISIBLE);
	        		if(tv != null)
					{
		        		tv.setText(trackInfoDescription);
		        		tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout has measured the new
						// description text; scrollOffsetTop comes from saved state or is 0.
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(sv != null)
						{
							sv.post(new Runnable()
							{
								@Override
								public void run()
								{
									sv.scrollTo(0, scrollOffsetTop);
								}
							});
						}
					}
	             }
	             else 
	             {
	        		if(descriptionTagView != null)
	        			descriptionTagView.setVisibility(View.GONE);
	        		if(descriptionLineView != null)
	        			descriptionLineView.setVisibility(View.GONE);
	        		if(tv != null)
	        			tv.setVisibility(View.GONE);
	             }
	     
	    	}
		}
		else if(id == 3)
		{
			// Starts the fetch for pendingItem. Live items use RemoteTrackInfoTask, local items
			// read an asset file descriptor, and other items use RemoteInfoTask. Every
			// callback dismisses dialog 3, clears pendingItem, and on success fills the fields and
			// shows dialog 2.
			final AudioItem audioItem = pendingItem;

			if(audioItem != null)
			{
				// Live streams are queried with RemoteTrackInfoTask, whose stream title is shown
				// next to the item's own fields.
				boolean isLive = audioItem.getTrackType().isLiveStream();

				// An internet stream will report ICY StreamTitle= data, even if it doesn't specify format to be ICY.
				if(isLive)
				{
					// pendingItem stays set while the request runs, so onSaveInstanceState can
					// save it if the activity is recreated meanwhile.
					pendingItem = audioItem;
					
					OnICYRequestCompleted callback = new OnICYRequestCompleted()
					{
						@Override
						public void onICYRequestCompleted(boolean canceled, String streamTitle, String streamUrl)
						{
							dismissDialog(3);
							pendingItem = null;
							
							if(canceled)
							{
								trackInfoTitle = null;
								trackInfoArtist = null;
								trackInfoAlbum = null;
								trackInfoYear = null;
								trackInfoShoutcast = null;
								trackInfoDescription = null;
								showingTrackInfo = false;
								
								// The toast is posted through handler rather than shown inside the
								// callback.
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showToast("Track Info request cancelled.");
										}
									});
								}
								
								Analytics.logEvent("Audio", "Show Track Info", "Cancel");
							}
							else
							{
								trackInfoTitle = audioItem.getTitle();
								trackInfoArtist = audioItem.getArtist();
								trackInfoAlbum = audioItem.getAlbum();
								trackInfoYear = audioItem.getYear();
								trackInfoShoutcast = streamTitle;
								trackInfoDescription = audioItem.getDescription();
								showingTrackInfo = true;
								
								showDialog(2);
								
								Analytics.logEvent("Audio", "Show Track Info", trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : "(no title)");
							}
						}
					};
					// The task is kept in trackInfoTask so cancelling dialog 3 or onDestroy can
					// cancel it.
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					trackInfoTask = task;
					task.execute(audioItem.getUri());
				}
				else
				{
					pendingItem = audioItem;

					OnTrackInfoRequestCompleted callback = new OnTrackInfoRequestCompleted()
					{
						@Override
						public void onMetadata(TrackMetadata metadata)
						{
							// The tags read by the task go into the item, which the fields below are taken from.
							audioItem.setMetadata(metadata);
							// After the tags are applied, completion is reported as not cancelled.
							onTrackInfoRequestCompleted(false);
						}

						@Override
						public void onTrackInfoRequestCompleted(boolean canceled)
						{
							dismissDialog(3);
							pendingItem = null;
							
							if(canceled)
							{
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showToast("Track Info request cancelled.");
										}
									});
								}
								
								showingTrackInfo = false;
								trackInfoTitle = null;
								trackInfoArtist = null;
								trackInfoAlbum = null;
								trackInfoYear = null;
								trackInfoShoutcast = null;
								trackInfoDescription = null;

								Analytics.logEvent("Audio", "Show Track Info", "Cancel");
								return;
							}
							
							trackInfoTitle = audioItem.getTitle();
							trackInfoArtist = audioItem.getArtist();
							trackInfoAlbum = audioItem.getAlbum();
							trackInfoYear = audioItem.getYear();
							// Non-live items carry no stream title, so the shoutcast row stays
							// hidden.
							trackInfoShoutcast = null;
							trackInfoDescription = audioItem.getDescription();
							showingTrackInfo = true;
							
							showDialog(2);
							
							Analytics.logEvent("Audio", "Show Track Info", trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : "(no title)");
						}
					};
					
					// Asset items are opened from the app's assets, with the playlist folder
					// prefixed when non-empty: folder "tracks" and URI "a.mp3" open
					// "tracks/a.mp3". This path needs playlist to be non-null.
					if(audioItem.isAsset())
					{
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						
						try
						{
							String url = audioItem.getUri();
							String folder = playlist.getFolder();
							
							if(folder != null && !"".equals(folder))
							{
								url = folder + "/" + url;
							}
							AssetFileDescriptor afd = getAssets().openFd(url);
							task.execute(afd);
						}
						catch(IOException ex)
						{
							// If the asset cannot be opened, the task and pendingItem are dropped
							// and a toast names the track once the progress dialog is dismissed.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										dismissDialog(3);
										showToast("Track Info unavailable for track: " + audioItem.getTitle());
									}
								});
							}
						}
					}
					else
					{
						// Other non-live items are read remotely from their URI.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.getUri());
					}
				}
			}
			else
			{
				// Without a pendingItem no task starts; a toast and an analytics event report it.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showToast("Unknown error: could not show Track Info");
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if(id == 0)
		{
			// The no-network dialog is refreshed by DialogFactory on each show.
			DialogFactory.prepareNoNetworkDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat radio items from the stored modes each time the menu is
		// shown.
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu shuffleMenu = item.getSubMenu();
			if(shuffleMenu != null)
			{
				PlayOrder mode1 = getPlaylistMode();
				MenuItem item2 = shuffleMenu.findItem(mode1 == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	
				if(item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu repeatMenu = item.getSubMenu();
			if(repeatMenu != null)
			{
				int id;
				MenuItem item2;
				RepeatMode mode2 = getRepeatMode();
				
				switch(mode2)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
		
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
		
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				
				item2 = repeatMenu.findItem(id);
		
				if(item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}
			
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists react: the manager's stored status EXPANDED triggers a new
		// expansion, and SAVED triggers a load with a one-day maximum age.
		if(playlistExpandable)
		{
			ActivityTracker.restarted();
			
			PlaylistStatus status = Audio61067_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume and then cleared, so it is used once.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(this.listState != null)
		{
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		
		ActivityTracker.activityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configChanging = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Keys written here match those read back in onCreate and onRestoreInstanceState.
		super.onSaveInstanceState(state);
		
		// Save the state of the ListView.
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);
    	
    	if(pendingItem != null)
    		state.putParcelable("GettingTrackInfo",  pendingItem);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The scroll offset is taken from the live view only while track info is showing;
    	// otherwise it is not written and onCreate reads 0.
    	if(showingTrackInfo && trackInfoView != null)
    	{
    		View v = trackInfoView.findViewById(R.id.scrollview);
    		if(v != null)
    		{
    			scrollOffsetTop = v.getScrollY();
    			state.putInt("TrackInfoScrollY", scrollOffsetTop);
    		}
    	}
    	
    	state.putString("TrackInfoTitle", trackInfoTitle);
    	state.putString("TrackInfoAlbum", trackInfoAlbum);
    	state.putString("TrackInfoArtist", trackInfoArtist);
    	state.putString("TrackInfoYear", trackInfoYear);
    	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	state.putString("TrackInfoDescription", trackInfoDescription);
    	state.putBoolean("StartProgressWhenActionReady", refreshPending);
    	state.putBoolean("NeedRefreshAction", needRefreshAction);
    	state.putBoolean("PlaylistIsExpandable",  playlistExpandable);
    	state.putString("StatusText", statusText);
	}

	/**
	 * Creates the adapter on the first call and later swaps the playlist into it, then restores
	 * the scroll position saved by saveListPosition, or row 0 at offset 0 when none was saved.
	 */
	void bindListAdapter(ListView lv)
	{
		if (lv !=null)
		{
			if(getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio61067));
			}
			else
			{
				PlaylistAdapter ad = (PlaylistAdapter)getListAdapter();
				if(ad != null)
				{
					ad.setPlaylist(playlist);
				}
			}

		   SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		   if (prefs != null)
		   {
			  int index = prefs.getInt("listIndex", 0);
			  int top = prefs.getInt("listTop", 0);
			  getListView().setSelectionFromTop(index, top);
		   }
		   
		   // With pendingScroll set, track 0 plays when the service is active, or when it starts
		   // on playlist changes and holds another playlist; the flag stays set while the service
		   // is unbound.
		   if(pendingScroll && playlist != null && audioService != null)
		   {
		      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		    	  
		      if(audioService.isPlaybackActive() || (audioService.shouldStartOnPlaylistChange() && !samePlaylist))
		      {
			      playTrack(0);
		      }
		      
			  pendingScroll = false;   
		   }
		}
	}
	
	/**
	 * Builds a named playlist without tracks, hands it to the manager with setCurrentPlaylist and
	 * sends the four resource ids so the manager fills it and saves it to the same JSON file; the
	 * refresh spinner shows while this runs.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.dallanor.mor3ba.Audio61067.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio61067_PlaylistManager.class);
		Playlist newList = new PlaylistBuilder(this)
                                  .setName("Audio61067/playlist_461307_477809_61067")
                                  .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                                  .setPlayOrder(getPlaylistMode())
                                  .setRepeatMode(getRepeatMode())
                                  .setActivityClassName(getClass().getName())
                                  .build();
		
		// A null build result gets a toast and the existing list is bound again.
		if(newList != null)
		{
			Audio61067_PlaylistManager.setCurrentPlaylist(newList);
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61067_track_files);
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61067_track_titles);
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61067_track_descriptions);
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61067_track_types);
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.FILENAME", "Audio61067_playlist.json");
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			showRefreshIndicator();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.activityStarted(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Guarded so repeated starts do not stack bindings; both flags are reset in onStop.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.dallanor.mor3ba.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dallanor.mor3ba.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start and unbound in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is registered once per start and unregistered and nulled in onStop, so
		// registration repeats on the next start.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dallanor.mor3ba.broadcast.STATE_CHANGED");
			filter.addAction("com.dallanor.mor3ba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dallanor.mor3ba.broadcast.POSITION_CHANGED");
			filter.addAction("com.dallanor.mor3ba.broadcast.TRACK_CHANGED");
			filter.addAction("com.dallanor.mor3ba.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio61067_AudioServiceReceiver(this);
			
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dallanor.mor3ba.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dallanor.mor3ba.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio61067_SetRingtoneReceiver(this);
			
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dallanor.mor3ba.Audio61067.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dallanor.mor3ba.Audio61067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dallanor.mor3ba.Audio61067.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dallanor.mor3ba.Audio61067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dallanor.mor3ba.Audio61067.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio61067_PlaylistManagerReceiver(this);
			
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		
		// Before the service connects, audioService is null and the bar is disabled;
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
		
		Analytics.startSession(this, "Audio");
	}

	/**
	 * Plays the track at the given playlist position.
	 * 
	 * @param position Position of the track in the list.
	 **/
	private void playTrack(int position)
	{
		// The index is set before the hand-off so the service receives the chosen track;
		// TRACK_INDEX repeats it.
		if(playlist != null)
			playlist.setCurrentIndex(position);
		
		// Requires the list adapter to be set; position is used as both the playlist index and the
		// adapter position.
		AudioItem trackInfo = (AudioItem) getListAdapter().getItem(position);
		
		if(trackInfo != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.commitPlaylist();
			audioService.setAutoAdvance(false);
	    	
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dallanor.mor3ba.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Nulling titleView makes the next updateSeekBar take the title from the service.
			titleView = null;
			
			// If not yet bound, the same play intent is used to bind; otherwise the seek bar
			// refreshes now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Expandable playlists are saved on each stop unless the manager is already saving.
		if(playlistExpandable && !Audio61067_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if(loadingTask != null)
		{
			loadingTask.cancel(true);
			loadingTask = null;
		}
		
		// Unbinds both a completed and a pending binding and resets both flags so onStart binds
		// again.
		if(serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Releases the cache connection bound in onStart, with no bound check.
		unbindService(cacheConnection);
		
		if(audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Views are nulled so updateSeekBar and setTrackTitle look them up again after a restart.
		titleView = null;
		seekBar = null;
		
		hideRefreshIndicator();
		ActivityTracker.activityStopped(this);
		Analytics.endSession(this);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
    
}
