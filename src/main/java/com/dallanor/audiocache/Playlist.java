package com.dallanor.audiocache;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with a current index, a play order and a repeat mode. Built by
 * PlaylistBuilder, saved and loaded by PlaylistStore. The id starts with the folder that holds the
 * playlist's assets, e.g. "Audio60946/playlist_461307_477809_60946".
 */
public class Playlist {
	final String id;
	final String name;
	String description;
	String author;
	String coverArt;
	long createdAt;
	int version;
	String activityClassName;
	private final List<AudioItem> items;
	private int currentIndex = -1;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	/** Item indexes in the order they play: ascending, or shuffled when the order is SHUFFLE. */
	private final List<Integer> order = new ArrayList<Integer>();
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaybackState playbackState = PlaybackState.Stopped;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/**
	 * True when one of the track types is a feed, whose episodes are fetched when the playlist
	 * is expanded.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		for (String type : context.getResources().getStringArray(typesResId)) {
			if (TrackType.fromName(type) == TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the screens before they compare their playlist with the service's. Playlists hold
	 * no shared state, so there is nothing to prepare.
	 */
	public static void prepare() { }

	public String getId() { return id; }
	public String getName() { return name; }

	/**
	 * The folder of the playlist's assets: the id up to its first '/'.
	 */
	public String getFolder() { return id.split("/")[0]; }

	public String getDescription() { return description; }
	public String getAuthor() { return author; }
	public Uri getCoverArt() { return coverArt == null ? null : Uri.parse(coverArt); }
	public long getCreatedAt() { return createdAt; }
	public int getVersion() { return version; }
	public List<AudioItem> getTracks() { return items; }
	public int getTrackCount() { return items.size(); }
	public AudioItem getItem(int index) { return items.get(index); }
	public AudioItem getCurrentItem() { return isValidIndex(currentIndex) ? items.get(currentIndex) : null; }
	public int getCurrentIndex() { return currentIndex; }
	public void setCurrentIndex(int index) { currentIndex = index; }
	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
	public int indexOfItem(AudioItem item) { return items.indexOf(item); }

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getItemUri(int index) { return items.get(index).getUri(); }
	public boolean isCurrentTrack(int index) { return index == currentIndex; }

	/**
	 * Moves to the next track in play order. ONE_TRACK stays on the current track when it has
	 * COMPLETED, ALL_TRACKS wraps round, OFF ends with no current track (-1) after the last.
	 */
	public void next(AdvanceReason reason) {
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED
				&& isValidIndex(currentIndex)) {
			return;
		}
		move(1);
	}

	/**
	 * Moves to the previous track in play order, by the same repeat rules as next.
	 */
	public void previous() {
		move(-1);
	}

	private void move(int step) {
		int size = order.size();
		int position = order.indexOf(currentIndex);
		if (position == -1) {
			position = (step > 0) ? 0 : size - 1;
		} else {
			position += step;
		}
		if (position < 0 || position >= size) {
			position = (repeatMode == RepeatMode.ALL_TRACKS && size > 0) ? (position + size) % size : -1;
		}
		currentIndex = (position == -1) ? -1 : order.get(position);
	}

	/**
	 * SHUFFLE shuffles the play order, SEQUENTIAL puts it back in list order.
	 */
	public void setPlayOrder(PlayOrder order) {
		if (order != playOrder) {
			playOrder = order;
			if (order == PlayOrder.SHUFFLE) {
				shuffle();
			} else {
				Collections.sort(this.order);
			}
		}
	}

	public PlayOrder getPlayOrder() { return playOrder; }
	public void shuffle() { Collections.shuffle(order); }
	public boolean hasSameOrder(Playlist other) { return other != null && order.equals(other.order); }
	public RepeatMode getRepeatMode() { return repeatMode; }
	public void setRepeatMode(RepeatMode mode) { repeatMode = mode; }
	public void setPlaybackState(PlaybackState state) { playbackState = state; }
	public PlaybackState getPlaybackState() { return playbackState; }
	public boolean isSamePlaylist(Playlist other) { return other != null && id.equals(other.id); }
	public boolean isSameAs(Object other) { return this == other; }

	/**
	 * True when the other playlist is this one (same id) and holds tracks.
	 */
	public boolean matches(Playlist other) { return isSamePlaylist(other) && other.getTrackCount() > 0; }
}
