package com.dallanor.audiocache;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist handed to it with MediaPlayer: asset tracks from the playlist's folder in the
 * app's assets, other tracks from their URI. Started with the action intents of its getters and
 * bound through LocalBinder; it broadcasts its state, now-playing text, seeks and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String ACTION = "com.dallanor.mor3ba.audio.action.";
	private static final String BROADCAST = "com.dallanor.mor3ba.broadcast.";
	private static final String EXTRA = "com.dallanor.mor3ba.extra.";

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private boolean autoAdvance;

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	/**
	 * PLAY plays the TRACK_INDEX of the held playlist (its first track when the index is not
	 * valid), or resumes when paused on that track; the other actions do what they say. Without a
	 * playlist only pause and stop act.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent == null) ? null : intent.getAction();
		if (getPlayAction().equals(action) && playlist != null) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
			if (state == PlaybackState.Paused && AudioItem.isSameItem(playlist.getCurrentItem(), currentItem)) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				playCurrent();
			}
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) && playlist != null) {
			playlist.next(AdvanceReason.MANUAL);
			playCurrent();
		} else if (getPreviousAction().equals(action) && playlist != null) {
			playlist.previous();
			playCurrent();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/** Holds the playlist; the player is left alone until the next request. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Makes the handed-over playlist the one the service plays from: it takes the service's state
	 * and, while it holds the loaded track, points at it, so next and previous go on from there.
	 */
	public void commitPlaylist() {
		preparePlaylist();
		int index = (playlist == null || currentItem == null) ? -1 : playlist.indexOfUri(currentItem.getUri());
		if (index != -1) {
			playlist.setCurrentIndex(index);
		}
	}

	/** Readies a playlist handed over or adopted on binding: it shows the service's state. */
	public void preparePlaylist() {
		if (playlist != null) {
			playlist.setPlaybackState(state);
		}
	}

	/** Nothing is kept: the service is itself a Context and needs no other. */
	public void attachContext(Context context) {
	}

	/**
	 * Whether a screen may start its first track by itself when its playlist replaces another
	 * (shouldStartOnPlaylistChange); the screens turn it off before an explicit play, pause or stop.
	 */
	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	public boolean shouldStartOnPlaylistChange() {
		return autoAdvance;
	}

	/** True when a track is loaded and prepared. */
	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** True while Preparing or Playing. */
	public boolean isPlaybackActive() {
		return state == PlaybackState.Preparing || state == PlaybackState.Playing;
	}

	/** Milliseconds, -1 when unknown. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds, -1 when unknown. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** The loaded track's title, or its URI; null with no track. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return null;
		}
		String title = currentItem.getTitle();
		return (title != null && title.length() > 0) ? title : currentItem.getUri();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public PlayOrder getPlayOrder() {
		return (playlist != null) ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Goes on with the track the playlist's order and repeat mode give, or stops with none. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			playlist.next(AdvanceReason.COMPLETED);
		}
		playCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error("error " + what + "/" + extra);
		return true;
	}

	/** Loads the playlist's current track and prepares it; it starts once prepared. */
	private void playCurrent() {
		AudioItem item = (playlist == null) ? null : playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(text);
		try {
			if (item.isAsset()) {
				String folder = playlist.getFolder();
				AssetFileDescriptor fd = getAssets().openFd((folder == null || folder.length() == 0)
						? item.getUri() : folder + "/" + item.getUri());
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.getUri());
			}
			player.prepareAsync();
		} catch (IOException e) {
			error(e.toString());
		}
	}

	/** Stops, then reports the message with the track's text; the screens show it as the title. */
	private void error(String detail) {
		String message = getNowPlayingText() + ": " + detail;
		stop();
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		currentItem = null;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlaybackState(newState);
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}
}
