/*
 * Activity that shows one named playlist in a list and drives playback through a bound
 * AudioService, with an AudioCacheService for downloads and a playlist manager service that loads,
 * expands and saves the playlist as Audio60946_playlist.json. onCreate either builds the playlist
 * from resource arrays or asks the manager to load it. The manager, the audio service and the
 * ringtone service answer by broadcast to receivers registered in onStart and removed in onStop,
 * which call back through the package-private statics here. Before play commands, the activity's
 * playlist is pushed into the service with setPlaylist plus commitPlaylist. Shuffle and repeat
 * modes live in shared preferences and are mirrored onto both playlists and the indicators; list
 * scroll position is saved on pause and reapplied on each list refresh.
 */
package com.dallanor.audiocache;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.ListAdapter;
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

public class Audio60946 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so its value is shared by every instance of this activity rather than reset when the
	 * activity is recreated.
	 */
	private static boolean hasPlayerAudioFocus = true;
	/**
	 * Feature switches checked before building or acting on the share, ringtone, notification and
	 * alarm entries; all start enabled.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean ringtoneOptionEnabled = true;
	private boolean notificationOptionEnabled = true;
	private boolean alarmOptionEnabled = true;
	/**
	 * Each receiver is registered in onStart only while its field is null, then unregistered and
	 * nulled in onStop, so it is registered at most once per start.
	 */
	private Audio60946_AudioServiceReceiver audioServiceReceiver;
	private Audio60946_PlaylistManagerReceiver playlistManagerReceiver;
	private Audio60946_SetRingtoneReceiver ringtoneReceiver;
    /**
     * Shared by all instances; resolves the action bar title in onCreate.
     */
    private static ListTitleHelper titleHelper = new ListTitleHelper();
	/**
	 * -1 marks an unresolved theme; onCreate fills it from ThemeHelper once, and it is then passed
	 * to the theme and share-text helpers.
	 */
	int themeId = -1;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
	 * and preserved across recreation.
	 */
	private boolean needRefreshAction = false;
	/**
	 * Whether the track resource arrays need expanding by the playlist manager instead of being
	 * built directly; drives loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Added to list row positions to get playlist indices, and subtracted when a playlist index is
	 * selected in the list.
	 */
	private int listOffset;
    /**
     * List view state captured in onRestoreInstanceState and applied once in onResume, then
     * cleared.
     */
    private Parcelable savedListState;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance = false;
	/**
	 * serviceBound marks a connected binding; serviceBindRequested marks a bindService call
	 * already made, so onStart and playTrack do not bind twice and onStop still unbinds before the
	 * connection arrives.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	boolean blinkVisible = false;
	/**
	 * Starts as STREAM and is replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Cached title view; nulled in playTrack and onStop so the next setTrackTitle looks it up
	 * again, and a null value also makes updateSeekBar refill the title from the service.
	 */
	TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Track info dialog state: this flag and the texts below are saved and restored with the
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, captured only while the dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; if it is non-null after a restore, onCreate treats track
	 * info as pending and loads the playlist with a zero max age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Info fetch started in onPrepareDialog and cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * When set, the next refreshList may start track 0 and then clears it; onCreate resets it to
	 * false.
	 */
	boolean pendingSelectionScroll;
	/**
	 * Set when refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows the spinner then.
	 */
	private boolean refreshProgressPending;
	/**
	 * Last text passed to setTrackTitle; saved in the instance state and compared against the
	 * no-track string by the service receiver.
	 */
	String statusText;

	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	Playlist playlist;
	/**
	 * One toast is reused, so rapid mode changes replace the message instead of stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private TrackInfoTask trackInfoLoadTask;
	CacheStore playlistRefreshTask;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from onPrepareDialog
	 * run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	boolean cacheServiceBound;
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int pendingDisplayRotation = -1;
	
	/**
	 * Both may be null while unbound, and audioService is nulled in onDestroy, so callers here
	 * test them before use.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	
	static void playFirstTrack(Audio60946 activity) {
		activity.playTrack(0);
	}

	/**
	 * Validates the request, then hands the job to SetRingtoneService; each failed check shows a
	 * long toast and starts nothing. The checks run in this order: external storage mounted,
	 * playlist present, index valid, item not a live stream, and telephony present for a phone
	 * ringtone. ringtoneType must be one of the three types getRingtoneTypeName accepts, which
	 * throws otherwise.
	 */
	private void setRingtoneForItem(int position, int ringtoneType) {
		AudioItem item = null;
		String state = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getRingtoneTypeName(ringtoneType)), 
							Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			// An invalid position leaves item null, which falls through to the could-not-get-item
			// toast.
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			} 
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, 
									getRingtoneTypeName(ringtoneType)), 
									Toast.LENGTH_LONG).show();
				} else {
			        // Ringtones can only be set on devices with phone capability.
			        if (! isPhoneCapable() && 
			        		(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			        	Toast.makeText(this, 
			        			R.string.unable_to_set_ringtone_on_wifi, 
			        			Toast.LENGTH_LONG).show();
			        	return;
			        }
					// The service receives the item, the playlist folder and the type; its outcome
					// comes back as a broadcast to Audio60946_SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dallanor.mor3ba.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dallanor.mor3ba.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
					intent.putExtra("com.dallanor.mor3ba.SetRingtoneService.RINGTONE_TYPE", 
							ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, 
						R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();			
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Builds share text: the title, then the non-empty artist, album and year joined by commas in
	 * parentheses, then the URI if the item is shareable. An empty title uses the URI instead. For
	 * title Song, artist Ann, no album and year 1999 this gives Song (Ann, 1999), which is then
	 * passed through the listening_to format. A null item passes an empty string to that format.
	 */
	private String buildTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.getTitle();
			if (description != null && description.length() > 0) {
				String author = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Commas go only between parts that are present, so album plus year alone gives
				// (Album, 1999).
				if (hasAuthor || hasAlbum || hasYear) {
					description += " (";
					if (hasAuthor) {
						description += author;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				// The shareable URL is appended only on the titled branch; the untitled branch
				// already uses the URI as the whole text.
				if (item.hasShareableUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			} else {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					description = item.getUri();
				} else {
					description = "";
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * @param maxAge The maximum age of the saved playlist in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// The answer arrives at Audio60946_PlaylistManagerReceiver as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, and the second triggers expandPlaylist. The file name must match
		// the one used by savePlaylist and expandPlaylist.
		Intent intent = new Intent("com.dallanor.mor3ba.Audio60946.PlaylistManager.action.LOAD", null, 
				this, Audio60946_PlaylistManager.class);
		intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.FILENAME", 
				"Audio60946_playlist.json");
		intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Binds the current playlist to the list: it creates the PlaylistAdapter on first use and
	 * swaps its playlist afterwards, then restores the scroll position saved by saveListPosition.
	 * If a selection scroll is pending, it restarts the service at track 0 when the service is
	 * active, or when the service starts on playlist changes and holds a different playlist.
	 */
	private void refreshList(ListView list) {
		if (list != null) {
			ListAdapter adapter = getListAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, playlist, 
						R.layout.audio_list_row_audio60946);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter playlistAdapter = ((PlaylistAdapter)this.getListAdapter());
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(
					Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				// The list argument only gates the method; the saved position is applied to the
				// activity's own list view.
				list = this.getListView();
				// listIndex and listTop default to 0, so with nothing saved the list starts at its
				// first row.
				list.setSelectionFromTop(listIndex, listTop);
			}
			if (pendingSelectionScroll && playlist != null && audioService != null) {
				// Compared before playTrack pushes this playlist into the service, since
				// afterwards the two would always match.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPlaybackActive() || 
						(audioService.shouldStartOnPlaylistChange() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingSelectionScroll = false;
			}
		}
	}

	/**
	 * Static bridge so the receivers can reach the private refreshList.
	 */
	static void updateList(Audio60946 activity, ListView list) {
		activity.refreshList(list);
	}

	/**
	 * SEQUENTIAL and any unlisted order show the off icon; if the layout lacks the indicator,
	 * nothing happens.
	 */
	private void updateShuffleIndicator(PlayOrder mode) {
		ImageView indicator = 
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			}
		}
	}

	/**
	 * OFF and any unlisted value show the off icon; if the layout lacks the indicator, nothing
	 * happens.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = 
			(ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
			default:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			}
		}
	}

	/**
	 * Applies a play order to the activity playlist, the service playlist, the shuffle indicator
	 * and shared preferences, then shows the optional toast. SHUFFLE reshuffles the activity
	 * playlist. The service playlist is reshuffled only when it does not already share the
	 * activity playlist's order, so a shared order is not shuffled twice. The saved name is read
	 * back by getPlaylistMode.
	 */
	private void setPlaylistMode(PlayOrder mode, String toastMessage) {
		Playlist audioServicePlaylist = null;
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
		    	if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
		    		audioServicePlaylist.shuffle();
		    	}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.dallanor.mor3ba.AudioActivity", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", 
						mode.name());
				// commit writes synchronously, so the new mode is persisted before the toast is
				// shown.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the activity playlist, updates the indicator and
	 * stores the name under REPEAT_MODE for getRepeatMode; a null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.dallanor.mor3ba.AudioActivity", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", 
						mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows the pause button only when playing is true and the service holds this activity's
	 * playlist; in every other case the play button is shown. The buttons are looked up lazily
	 * because they come from the inflated controls stub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible = false;
		if (playing) {
			if (isServicePlayingPlaylist()) {
				visible = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	static void setPlayPauseButtons(Audio60946 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}

	/**
	 * Plays the entry at position: marks it current, pushes the activity playlist into the service
	 * with auto-advance off, then sends the service's play action with TRACK_INDEX. Nothing is
	 * sent if the adapter has no item there or the service is not connected. Without a binding it
	 * binds with the same intent; otherwise it refreshes the seek bar at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.commitPlaylist();
				audioService.setAutoAdvance(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
				intent.putExtra("com.dallanor.mor3ba.extra.TRACK_INDEX", position);
				startService(intent);
				// Makes setTrackTitle and updateSeekBar look the title view up again for the new
				// track.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, 
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so it still reaches the
	 * saved instance state.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) 
				findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The connection callbacks live in separate classes that receive this activity.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new CacheServiceConnection(this);

	/**
	 * Installs newPlaylist in the service while keeping the service's current track. If the
	 * service already holds the activity's own playlist, the index check is skipped. Otherwise the
	 * service playlist must be the same playlist as newPlaylist, or the method returns without
	 * touching the service. The service's index is kept only if its item matches the current item.
	 * Failing that, the item is searched in newPlaylist, first as an item and then by URI.
	 * Example: index 3 no longer matches, the item is found at 5, so newPlaylist's index becomes
	 * 5.
	 */
	static void applyPlaylist(Audio60946 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist playlistSource = activity.audioService.getPlaylist();
			if (playlistSource != null) {
				Playlist.prepare();
				if (!playlistSource.isSameAs(activity.playlist)) {
					// If activity playlist is already loaded into service 
					// then no need for further verification.
					if (!playlistSource.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playlistSourcePosition = 
						playlistSource.getCurrentIndex();
					if (playlistSourcePosition == -1 || 
							!AudioItem.isSameItem(playlistSource.getItem(playlistSourcePosition), 
									activity.audioService.getCurrentItem())) {
						AudioItem serviceItem = activity.audioService.getCurrentItem();
						if (serviceItem != null) {
							playlistSourcePosition = 
								newPlaylist.indexOfItem(serviceItem);
							if (playlistSourcePosition == -1) {
								playlistSourcePosition = newPlaylist.indexOfUri(
										serviceItem.getUri());
							}
						} else {
							// With no current item there is no position to carry over.
							playlistSourcePosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlistSourcePosition)) {
						newPlaylist.setCurrentIndex(playlistSourcePosition);
					}
				}
				// The playback state is copied whenever the service has a playlist, including when
				// the verification above was skipped.
				newPlaylist.setPlaybackState(activity.audioService.getState());
			}
			// Also reached when the service has no playlist yet, so the first playlist is
			// installed without any checks.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.commitPlaylist();
		}
	}

	/**
	 * Asks the playlist manager to expand the resource track arrays into a full playlist and save
	 * it afterwards. A new playlist carrying the stored play order and repeat mode is handed over
	 * through setCurrentPlaylist before the service starts. The refresh spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the receiver. If the builder yields
	 * null, a toast is shown and the list is redrawn from the current playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dallanor.mor3ba.Audio60946.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio60946_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
			.setName("Audio60946/playlist_461307_477809_60946")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getClass().getName())
			.build();
		if (playlist != null) {
			Audio60946_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio60946_track_files);
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio60946_track_titles);
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio60946_track_descriptions);
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Audio60946_track_types);
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.FILENAME", 
					"Audio60946_playlist.json");
			intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, 
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Looks up the current-time view lazily; does nothing if the layout lacks it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	static void showCurrentTime(Audio60946 activity, String text) {
		activity.setCurrentTimeText(text);
	}

	/**
	 * Formats a value in milliseconds, the same unit the POSITION_CHANGED broadcast carries.
	 */
	static String formatTime(int time) {
		return TimeFormat.format(time);
	}

	/**
	 * Looks up the total-time view lazily; does nothing if the layout lacks it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Reads the repeat mode stored by setRepeatMode, defaulting to OFF when nothing is saved.
	 * valueOf never returns null and throws IllegalArgumentException for a name that is not a
	 * constant. So the fallback chain (playlist, then service, then OFF) runs only when no
	 * preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dallanor.mor3ba.AudioActivity", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", 
					RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, for the PLAYLIST_MODE name written by setPlaylistMode,
	 * defaulting to SEQUENTIAL.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dallanor.mor3ba.AudioActivity", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlayOrder.valueOf(prefs.getString(
					"PLAYLIST_MODE", 
					PlayOrder.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				playlistMode = audioService.getPlayOrder();
			} else {
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first visible row and its pixel offset, plus the playlist's playback state and
	 * current index; refreshList reapplies the first two. Example: row 12 scrolled 30 px above the
	 * top saves listIndex 12 and listTop -30, and setSelectionFromTop(12, -30) restores the same
	 * view.
	 */
	private void saveListPosition() {
		ListView listView = getListView();
		int position = listView.getFirstVisiblePosition();
		View topView = listView.getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		int top = (topView == null) ? 0 : topView.getTop();
		SharedPreferences prefs = getPreferences(
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);
		        if (playlist != null) {
		        	editor.putString("playerState", 
		        			playlist.getPlaybackState().name());
		        	editor.putInt("currentTrack", 
		        			playlist.getCurrentIndex());
		        }
				editor.commit();
			}
		}
	}

	/**
	 * True only when both objects exist and the service's playlist is the same playlist as the
	 * activity's; button updates, the seek bar and the service receiver are gated on this.
	 */
	final boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist())); 
	}

	/**
	 * Starts the progress ticker when the service plays this playlist and is playing or paused.
	 */
	final void startProgressIfActive() {
		if (isServicePlayingPlaylist()) {
			PlaybackState state = audioService.getState();
			// Any other state leaves the ticker as it is.
			if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
				startProgress(this);
			}
		}
	}

	/**
	 * Updates the seekbar from the service's current position and posts a
	 * delayed update while audio is playing.
	 */
	final void updateSeekBar() {
		int progress = 0;
		// Looked up again on every call, since onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isServicePlayingPlaylist()) {
			seekBar.setEnabled(true);
			// Initialises the seek bar, then checks if a timer should be posted.
			if (audioService.isPrepared()) {
				// Progress is later set from getCurrentPosition and from broadcast positions, so
				// the max and both positions share one unit.
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				progress = audioService.getCurrentPosition();
				// -1 marks an unknown position, which is shown as 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					setTotalTimeText(TimeFormat.format(totalTime));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// At most one delayed update is posted per call, and only while playing, so a
					// paused track does not keep refreshing the bar.
					seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is attached on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Disabled while unbound or while the service plays another playlist, so seeking
			// cannot act on that other playlist's track.
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Updates the seekbar to display the current audio position.
	 */
	Runnable seekBarUpdater = new ProgressUpdater(this);

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = 
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || 
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 						
	}

	/**
	 * Builds the ACTION_SEND text. With a prepared service it uses the now-playing text, unless
	 * that is empty or the no-track string, plus the item's URI if shareable. Without one it
	 * describes the activity playlist's current item. Text that is still empty falls back to
	 * listening to the app title.
	 */
	private Intent createShareIntent() {
		String message = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackName = audioService.getNowPlayingText();
			String noTrack = getString(R.string.no_track);
			if (trackName != null && trackName.length() > 0 && !trackName.equals(noTrack)) {
				message = getString(R.string.listening_to, trackName);
			}
	    	AudioItem item = audioService.getCurrentItem();
	    	if (item != null && item.hasShareableUrl()) {
	    		if (message.length() > 0) {
	    			message += " ";
	    		}
	    		message += item.getUri();
	    	}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    	AudioItem item = playlist.getCurrentItem();
	    	message = buildTrackDescription(item);
		}
		if (message.length() == 0) {
			message = getString(R.string.listening_to, 
					ThemeHelper.getAppTitle(this, themeId));
		}	
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}

	/**
	 * If onCreateOptionsMenu has not yet provided the refresh item, the request is kept in
	 * refreshProgressPending and honoured when the menu is built.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Zeros the bar and resets the time to 0:00, leaving the total time and the max as they were.
	 */
	static void resetSeekBar(Audio60946 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}

	/**
	 * Also clears the pending flag, so a later menu build does not show a stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Hands the activity playlist to the manager through setCurrentPlaylist, then asks it to write
	 * the same file that loadPlaylist reads.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dallanor.mor3ba.Audio60946.PlaylistManager.action.SAVE", null, this, 
				Audio60946_PlaylistManager.class);
		intent.putExtra("com.dallanor.mor3ba.PlaylistManager.extra.FILENAME", 
				"Audio60946_playlist.json");
		Audio60946_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	static void stopProgress(Audio60946 activity) {
		if (activity.progressIndicator != null) {
			activity.progressIndicator.stop();
		}
	}

	/**
	 * Updates the shuffle and repeat mode indicators.
	 */
	static void updateIndicators(Audio60946 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	/**
	 * Starts the ticker and shows the current-time view; it does nothing until that view has been
	 * looked up, since currentTimeView is cached lazily by setCurrentTimeText.
	 */
	static void startProgress(Audio60946 activity) {
		if (activity.progressIndicator != null && activity.currentTimeView != null) {
			activity.progressIndicator.start();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ticker whose runnable receives this activity; started and stopped by the static helpers here
	 * and by playback state broadcasts.
	 */
	ProgressTicker progressIndicator = new ProgressTicker(new BlinkRunnable(this));

	/**
	 * Fixed flags consulted by the receivers: the state and text flags always return true, and the
	 * position and cache flags always return false.
	 */
	static boolean isStateLoggingEnabled() {
		return true;
	}

	static boolean isPositionLoggingEnabled() {
		return false;
	}

	static boolean isTextLoggingEnabled() {
		return true;
	}

	static boolean isCacheLoggingEnabled() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache service maps it to.
	 */
	static boolean isCachedFileAvailable(Audio60946 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * These reset helpers clear a field and return the cleared value, so callers can use them
	 * inside expressions.
	 */
	static AudioItem clearTrackInfoItem(Audio60946 activity) {
		activity.trackInfoItem = null;
		return null;
	}

	static int resetTrackInfoScroll(Audio60946 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static TrackInfoTask clearTrackInfoTask(Audio60946 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	static boolean clearPendingSelectionScroll(Audio60946 activity) {
		activity.pendingSelectionScroll = false;
		return false;
	}

	static CacheStore clearPlaylistRefreshTask(Audio60946 activity) {
		activity.playlistRefreshTask = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before the default handling finishes the activity.
		ActivityTracker.backPressed(this);			 
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Shouldn't get a null argument but check just to be sure.
		if (v != null) {
			// Respond to a click on any of the buttons or indicators in the audio player.
			int id = v.getId();
			if (id == R.id.play) {
				// Play pushes the activity playlist into the service and starts at its current
				// index, or at 0 without a playlist, with PLAYER_TYPE set to 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.commitPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, 
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.dallanor.mor3ba.extra.TRACK_INDEX", 
							trackIndex);
					intent.putExtra("com.dallanor.mor3ba.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio60946");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, 
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, 
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the command goes to the service; otherwise
				// only the activity playlist's index moves and the list is redrawn to show it.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, 
									audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					ListAdapter adapter = getListAdapter();
					if (adapter != null) {
						((BaseAdapter) adapter).notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, 
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					ListAdapter adapter = getListAdapter();
					if (adapter != null) {
						((BaseAdapter) adapter).notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored order, not on the
				// playlist's own field.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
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
	 * Context menu items carry the list row as the item id and the action as the group id, as
	 * added in onCreateContextMenu; the row plus listOffset gives the playlist index. Handled
	 * groups return true, while an id of -1 or an unknown group goes to the default handling.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean status = false;
		int listPosition = item.getItemId();
		if (listPosition != -1) {
			// Add the list position offset to get the playlist position.
			int position = listOffset + listPosition;
			switch (item.getGroupId()) {
			// Download and play: uses the bound cache service when available, otherwise starts
			// AudioCacheService with AUTOPLAY true. Live streams and items not marked downloadable
			// are skipped.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() 
							&& !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.dallanor.mor3ba.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("com.dallanor.mor3ba.extra.FROM_URI", 
									audioItem.getUri());
							intent.putExtra("com.dallanor.mor3ba.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio60946");
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = 
						playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Same as the download case, but without autoplay.
			case MENU_GROUP_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audioItem = 
						playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() 
							&& !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.dallanor.mor3ba.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("com.dallanor.mor3ba.extra.FROM_URI", 
									audioItem.getUri());
							intent.putExtra("com.dallanor.mor3ba.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Resets a track's cached size to 0. If the row is the service's current track of this
			// playlist, the service also seeks to 0 with auto-advance off. The list is redrawn
			// whenever something changed.
			case MENU_GROUP_RESET:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = false;
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentTrack(position)) {
						isCurrentTrack = true;
					}
					boolean needUpdate = false;
					if (isCurrentTrack) {
						audioService.commitPlaylist();
						audioService.setAutoAdvance(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getItemUri(position), 0);
						}
						needUpdate = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getItemUri(position), 0);
							needUpdate = true;
						}
					}
					if (needUpdate) {
						ListAdapter adapter = getListAdapter();
						if (adapter != null) {
							((BaseAdapter) adapter).notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy through the bound service or, when unbound, through a DELETE
			// intent.
			case MENU_GROUP_DELETE_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.dallanor.mor3ba.AudioCache.action.DELETE", 
									null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("com.dallanor.mor3ba.extra.FROM_URI", 
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			// Start and resume both simply play the row.
			case MENU_GROUP_START:
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio60946");
				break;
			case MENU_GROUP_RESUME:
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio60946");
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) 
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentTrack(position)) {
						audioService.commitPlaylist();
						audioService.setAutoAdvance(false);
						startService(new Intent(audioService.getPauseAction(), null, this, 
								audioService.getClass()));
					}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					 if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentTrack(position)) {
						audioService.commitPlaylist();
						audioService.setAutoAdvance(false);
						startService(new Intent(audioService.getStopAction(), null, this, 
								audioService.getClass()));
					}
				}
				break;
			// Stores the item and opens the progress dialog; onPrepareDialog then starts the
			// matching info fetch.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Shares the row's own description directly with startActivity, unlike the options
			// menu, which shares the now-playing text.
			case MENU_GROUP_SHARE:
				if (shareOptionEnabled) {
					Intent intent = null;
					if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(position);
				    	if (audioItem != null) {
				    		String message = buildTrackDescription(audioItem);
				    		if (message.length() == 0) {
				    			message = getString(R.string.listening_to, 
				    					ThemeHelper.getAppTitle(this, themeId));
				    		}
				    		intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, message);
				    	} else {
							Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
				    	}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();			
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Ringtone, notification and alarm entries go through setRingtoneForItem only when
			// their switch is on.
			case MENU_GROUP_RINGTONE:
				if (ringtoneOptionEnabled) {
					 setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationOptionEnabled) {
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmOptionEnabled) {
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			status = true;
		} else {
			status = super.onContextItemSelected(item);
		}
		return status;
	}

	/**
	 * Builds the UI and restores track info and menu flags from the bundle, then obtains the
	 * playlist. An expandable one is requested from the playlist manager unless it is already
	 * loading; a plain one is built directly from the resource arrays and shown. Service binding
	 * and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Create the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls come from a stub inflated here; if inflation yields no view, the stub
		// is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView)inflatedView.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// parseColor throws IllegalArgumentException on a bad string, in which
						// case the title keeps its layout colour.
						textView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = 
			(ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = 
			(ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		if (findViewById(R.id.indicator_shuffle_box) != null) {
			findViewById(R.id.indicator_shuffle_box).setOnClickListener(this);
		}
		if (findViewById(R.id.indicator_repeat_box) != null) {
			findViewById(R.id.indicator_repeat_box).setOnClickListener(this);
		}
		Analytics.init(this);
		// Resolved only once; a theme id that is already set is kept.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, titleHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId); 
		}
		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImage = 
			(ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadBackground(backgroundImage, getResources(), 
					R.drawable.audio60946_background_image);
		}
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch or an open dialog at save time marks track info as pending.
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = 
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every create, so the first refreshList does not auto-start a track.
		pendingSelectionScroll = false;
		if (!Audio60946_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio60946_track_types, 
					R.array.Audio60946_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is accepted; pending track info asks for a max
				// age of 0 instead.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				playlist = 
					new PlaylistBuilder(this)
						.setName("Audio60946/playlist_461307_477809_60946")
						.setTracks(this, 
							R.array.Audio60946_track_files,
							R.array.Audio60946_track_titles,
							R.array.Audio60946_track_descriptions,
							R.array.Audio60946_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setActivityClassName(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			// While the manager is still loading, only a fresh start recomputes expandability;
			// after recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio60946_track_types, 
						R.array.Audio60946_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio60946_PlaylistManager.isExpanding(this)) {
				// Shows the spinner again if an expansion is still running.
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.activityCreated(this);
		ScreenHelper.apply(this);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			pendingDisplayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the row menu, using the row position as each item's id; entries are added only when
	 * the row plus listOffset is a valid playlist index. The ringtone entry also needs phone
	 * capability.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int offsetPosition = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(offsetPosition)) {
			AudioItem audioItem = playlist.getItem(offsetPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(MENU_GROUP_TRACK_INFO, info.position, ContextMenu.NONE, 
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneOptionEnabled && isPhoneCapable()) {
				menu.add(MENU_GROUP_RINGTONE, info.position, ContextMenu.NONE, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationOptionEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, info.position, ContextMenu.NONE, 
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmOptionEnabled) {
				menu.add(MENU_GROUP_ALARM, info.position, ContextMenu.NONE, 
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareOptionEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, ContextMenu.NONE, 
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the no-network, track info and getting-info dialogs; their content is filled in
	 * onPrepareDialog before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NO_NETWORK:
			dialog = DialogFactory.createNoNetworkDialog(this); 
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);
			AlertDialog.Builder builder = 
				new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, 
						new DialogClickListener(this))
				.setOnCancelListener(
						new DialogCancelListener(this));
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to a listener that is given this activity.
			progressDialog.setOnCancelListener(new CancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets its intent once, when the menu is built, so it reflects the track at
	 * that moment. The refresh item is kept only when needRefreshAction is set, and it shows the
	 * spinner if one was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = 
					(ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ThemeHelper.addMenuItems(inflater, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the info fetch and drops the background drawables, so the loaded image is no
		// longer referenced from this activity.
		ActivityTracker.activityDestroyed(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative playlist indices are ignored; the default handling runs either way.
		int offsetPosition = listOffset + position;
		if (offsetPosition >= 0) {
			playTrack(offsetPosition);
			Analytics.trackEvent("Audio", "Play", "Audio60946");
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Unhandled ids, including the shuffle entries (which leave handled false), fall through to
	 * ThemeHelper and then to the default handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass()));
			}
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved before expanding so refreshList can restore it when the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio60946");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
		} else if (id == R.id.share) {
			startActivity(createShareIntent());
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(PlayOrder.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			if (playlist != null) {
				AudioService service = audioService;
				if (service != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.getCurrentIndex() != -1) {
					// Converts the playlist index back to a list row; with current index 7 and
					// offset 0, row 7 is selected.
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		if (!handled) {
			if (!ThemeHelper.handleMenuItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			} else {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.activityPaused(this);
		super.onPause();
		// Scroll position and playback state are saved on every pause.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills dialogs before each showing. For track info, the artist, album, year, shoutcast and
	 * description sections each show their heading, divider and text only when the value is
	 * non-empty, and hide all three otherwise. For the getting-info dialog, it starts a fetch
	 * chosen by the kind of item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = trackInfoTitle;
						if (title != null && title.length() > 0) {
							titleTextView.setText(title);
						} else {
							titleTextView.setText(
									getString(R.string.track_has_no_title));
						}
					}
					View infoHeading = 
						trackInfoView.findViewById(R.id.artist_heading);
					View infoLine = 
						trackInfoView.findViewById(R.id.artist_line);
					TextView infoTextView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
					String infoText = trackInfoArtist;
					if (infoText != null && infoText.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(infoText);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					infoHeading = trackInfoView.findViewById(R.id.album_heading);
					infoLine = trackInfoView.findViewById(R.id.album_line);
					infoTextView =
						(TextView) trackInfoView.findViewById(R.id.album_text);
					infoText = trackInfoAlbum;
					if (infoText != null && infoText.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(infoText);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					infoHeading = trackInfoView.findViewById(R.id.year_heading);
					infoLine = trackInfoView.findViewById(R.id.year_line);
					infoTextView =
						(TextView) trackInfoView.findViewById(R.id.year_text);
					infoText = trackInfoYear;
					if (infoText != null && infoText.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(infoText);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
					infoTextView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					infoText = trackInfoShoutcast;
					if (infoText != null && infoText.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(infoText);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					infoHeading = trackInfoView.findViewById(R.id.description_heading);
					infoLine = trackInfoView.findViewById(R.id.description_line);
					infoTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
					infoText = trackInfoDescription;
					if (infoText != null && infoText.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(infoText);
							infoTextView.setVisibility(View.VISIBLE);
							ScrollView scrollView = 
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll offset is applied after the dialog
								// has been laid out.
								scrollView.post(new ScrollToRunnable(this, scrollView));
							}
						}
					} else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams use InfoLoadTask on the stream URI, with results going to
				// ShowTrackInfoListener; other items report to MediaMetadataCallback.
				if (audioItem.getTrackType().isLiveStream()) {
					trackInfoItem = audioItem;
					ShowTrackInfoListener trackInfoListener = 
						new ShowTrackInfoListener(this, audioItem);
					InfoLoadTask task = new InfoLoadTask(trackInfoListener);
					trackInfoTask = task;
					String infoUrl = audioItem.getUri();
					task.execute(infoUrl);
				} else {
					trackInfoItem = audioItem;
					MediaMetadataCallback trackInfoListener = 
						new MediaMetadataCallback(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataTask task = new MetadataTask(trackInfoListener);
						trackInfoTask = task;
						try {
							String filename = audioItem.getUri();
							String folder = playlist.getFolder();
							// Asset paths are relative to the playlist folder, so folder audio and
							// URI a.mp3 open audio/a.mp3.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoErrorRunnable(this, 
										audioItem));
							}
						}
					} else {
						// Non-asset items are fetched from their URI by RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
						trackInfoTask = task;
						String infoUrl = audioItem.getUri();
						task.execute(infoUrl);
					}
				}
			} else {
				// Without an item there is nothing to fetch, so a toast runnable is posted and the
				// event logged.
				if (uiHandler != null) {
					uiHandler.post(new UnableToGetInfoToast(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_NO_NETWORK) {
			DialogFactory.prepareNoNetworkDialog(dialog);
		}
	}

	/**
	 * Checks the submenu entries matching the stored play order and repeat mode each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int id = 0;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				id = (getPlaylistMode() == PlayOrder.SEQUENTIAL) 
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				switch (getRepeatMode()) {
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * After a restart, an expandable playlist is refreshed from the manager's status: EXPANDED
	 * triggers a new expansion, SAVED reloads the file with a one-day max age, and other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.restarted();
			PlaylistStatus playlistStatus = Audio60946_PlaylistManager.getStatus(
					this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applies the restored list state once; the field is cleared so later resumes keep the
		// current scroll.
		if (savedListState != null) {
		    getListView().onRestoreInstanceState(savedListState);
		    savedListState = null;
		}
		ActivityTracker.activityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Stores the list state and every track info text; the keys must match those read in onCreate.
	 * The dialog's scroll offset is captured only while the dialog is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services, registers the three receivers, then refreshes the seek bar. The audio
	 * service is bound only if no binding exists or is pending, while the cache service is bound
	 * on every start and unbound in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.activityStarted(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.dallanor.mor3ba.audio.action.START", null, this, 
					AudioService.class);
			intent.putExtra("com.dallanor.mor3ba.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, 
				Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = 
				new IntentFilter("com.dallanor.mor3ba.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dallanor.mor3ba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dallanor.mor3ba.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dallanor.mor3ba.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dallanor.mor3ba.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio60946_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dallanor.mor3ba.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dallanor.mor3ba.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio60946_SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dallanor.mor3ba.Audio60946.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dallanor.mor3ba.Audio60946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dallanor.mor3ba.Audio60946.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dallanor.mor3ba.Audio60946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dallanor.mor3ba.Audio60946.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio60946_PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// If the service connection is not up yet, audioService is null and updateSeekBar just
		// disables the bar.
		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the load task, undoes
	 * onStart's bindings and registrations, and drops cached views so they are looked up again on
	 * the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio60946_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (trackInfoLoadTask != null) {
			trackInfoLoadTask.cancel(true);
			trackInfoLoadTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			// Also unbinds when a bind is still pending, since bindService was already called for
			// that connection.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(audioCacheConnection);
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.activityStopped(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_NO_NETWORK = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids; the group picks the action in onContextItemSelected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_START = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;
}
