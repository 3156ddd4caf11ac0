package com.dallanor.audiocache;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
	@Override public IBinder onBind(Intent intent) { return new LocalBinder(this); }
	public String getPlayAction() { return null; }
	public String getPauseAction() { return null; }
	public String getStopAction() { return null; }
	public String getNextAction() { return null; }
	public String getPreviousAction() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public Playlist getPlaylist() { return null; }
	public void commitPlaylist() { }
	public void preparePlaylist() { }
	public void attachContext(Context context) { }
	public void setAutoAdvance(boolean autoAdvance) { }
	public boolean isPrepared() { return false; }
	public boolean isPlaying() { return false; }
	public boolean isPlaybackActive() { return false; }
	public boolean shouldStartOnPlaylistChange() { return false; }
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return -1; }
	public String getNowPlayingText() { return null; }
	public AudioItem getCurrentItem() { return null; }
	public PlaybackState getState() { return null; }
	public void seekTo(int position) { }
	public void setRepeatMode(RepeatMode mode) { }
	public RepeatMode getRepeatMode() { return null; }
	public PlayOrder getPlayOrder() { return null; }
}
