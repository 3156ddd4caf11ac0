package com.dallanor.audiocache;

import android.content.Context;
import android.net.Uri;
import java.util.List;

public class PlaylistBuilder {
	public PlaylistBuilder(Context context) { }
	public PlaylistBuilder(String id, String name) { }
	public PlaylistBuilder setName(String name) { return this; }
	public PlaylistBuilder setTracks(Context context, int files, int titles, int descriptions, int types) { return this; }
	public PlaylistBuilder setTracks(List<AudioItem> tracks) { return this; }
	public PlaylistBuilder setLoadMode(PlaylistLoadMode mode) { return this; }
	public PlaylistBuilder setPlayOrder(PlayOrder order) { return this; }
	public PlaylistBuilder setRepeatMode(RepeatMode mode) { return this; }
	public PlaylistBuilder setActivityClassName(String name) { return this; }
	public PlaylistBuilder setDescription(String description) { return this; }
	public PlaylistBuilder setCreationTime(long time) { return this; }
	public PlaylistBuilder setVersion(int version) { return this; }
	public PlaylistBuilder with(String author) { return this; }
	public PlaylistBuilder with(Uri coverArt) { return this; }
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
	public Playlist build() { return null; }
	public void cancel() { }
	public boolean isCancelled() { return false; }
	public boolean isPending() { return false; }
	public boolean isRunning() { return false; }
}
