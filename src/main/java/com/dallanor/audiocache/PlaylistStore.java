package com.dallanor.audiocache;

import android.content.Context;
import java.io.IOException;

public class PlaylistStore {
	volatile JobState state;
	long timestamp;
	public PlaylistStore() { }
	public PlaylistStore(Playlist playlist) { }
	public void load(Context context, String filename) throws IOException { }
	public void save(Context context, String filename) throws IOException { }
	public Playlist toPlaylist(Context context) { return null; }
	public boolean isCancelled() { return false; }
	public boolean hasError() { return false; }
	public boolean isLoading() { return false; }
	public boolean isSaving() { return false; }
}
