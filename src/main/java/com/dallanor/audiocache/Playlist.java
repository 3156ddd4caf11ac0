package com.dallanor.audiocache;

import android.content.Context;
import android.net.Uri;
import java.util.List;

public class Playlist {
	public static boolean isExpandable(Context context, int typesResId, int filesResId) { return false; }
	public static void prepare() { }
	public String getId() { return null; }
	public String getName() { return null; }
	public String getFolder() { return null; }
	public String getDescription() { return null; }
	public String getAuthor() { return null; }
	public Uri getCoverArt() { return null; }
	public long getCreatedAt() { return 0; }
	public int getVersion() { return 0; }
	public List<AudioItem> getTracks() { return null; }
	public int getTrackCount() { return 0; }
	public AudioItem getItem(int index) { return null; }
	public AudioItem getCurrentItem() { return null; }
	public int getCurrentIndex() { return -1; }
	public void setCurrentIndex(int index) { }
	public boolean isValidIndex(int index) { return false; }
	public int indexOfItem(AudioItem item) { return -1; }
	public int indexOfUri(String uri) { return -1; }
	public String getItemUri(int index) { return null; }
	public boolean isCurrentTrack(int index) { return false; }
	public void next(AdvanceReason reason) { }
	public void previous() { }
	public void setPlayOrder(PlayOrder order) { }
	public PlayOrder getPlayOrder() { return null; }
	public void shuffle() { }
	public boolean hasSameOrder(Playlist other) { return false; }
	public RepeatMode getRepeatMode() { return null; }
	public void setRepeatMode(RepeatMode mode) { }
	public void setPlaybackState(PlaybackState state) { }
	public PlaybackState getPlayerState() { return null; }
	public boolean isSamePlaylist(Playlist other) { return false; }
	public boolean isSameAs(Object other) { return false; }
	public boolean matches(Playlist other) { return false; }
}
