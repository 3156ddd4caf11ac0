package com.dallanor.audiocache;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. addTracks is also a job that the playlist managers run on their worker
 * thread and may cancel: it fetches the RSS feed of each "feed" entry and adds one track per
 * episode enclosure. If a feed cannot be read, build() returns null.
 */
public class PlaylistBuilder {
	private static final String TAG = "PlaylistBuilder";

	private String id;
	private String name;
	private String description;
	private String author;
	private String coverArt;
	private String activityClassName;
	private long createdAt;
	private int version;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private volatile JobState state = JobState.PENDING;

	public PlaylistBuilder(Context context) { }

	public PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Sets the playlist's id, and its name unless the constructor gave one.
	 */
	public PlaylistBuilder setName(String name) {
		id = name;
		if (this.name == null) {
			this.name = name;
		}
		return this;
	}

	/**
	 * Adds the tracks listed in four resource arrays (files, titles, descriptions, types).
	 */
	public PlaylistBuilder setTracks(Context context, int files, int titles, int descriptions, int types) {
		Resources res = context.getResources();
		return addTracks(res.getStringArray(files), res.getStringArray(titles),
				res.getStringArray(descriptions), res.getStringArray(types));
	}

	public PlaylistBuilder setTracks(List<AudioItem> tracks) {
		this.tracks.clear();
		this.tracks.addAll(tracks);
		return this;
	}

	/**
	 * AUTOMATIC, the only mode, expands feeds in addTracks.
	 */
	public PlaylistBuilder setLoadMode(PlaylistLoadMode mode) { return this; }

	public PlaylistBuilder setPlayOrder(PlayOrder order) { playOrder = order; return this; }
	public PlaylistBuilder setRepeatMode(RepeatMode mode) { repeatMode = mode; return this; }
	public PlaylistBuilder setActivityClassName(String name) { activityClassName = name; return this; }
	public PlaylistBuilder setDescription(String description) { this.description = description; return this; }
	public PlaylistBuilder setCreationTime(long time) { createdAt = time; return this; }
	public PlaylistBuilder setVersion(int version) { this.version = version; return this; }
	public PlaylistBuilder setAuthor(String author) { this.author = author; return this; }
	public PlaylistBuilder setCoverArt(Uri coverArt) { this.coverArt = coverArt == null ? null : coverArt.toString(); return this; }

	/**
	 * Adds one track per entry; a "feed" entry adds the episodes of its feed instead. Stops early
	 * when cancelled.
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		if (state == JobState.CANCELLED) {
			return this;
		}
		state = JobState.RUNNING;
		try {
			for (int i = 0; i < files.length && state == JobState.RUNNING; i++) {
				TrackType type = TrackType.fromName(types[i]);
				if (type == TrackType.FEED) {
					addFeed(files[i]);
				} else {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			if (state == JobState.RUNNING) {
				state = JobState.DONE;
			}
		} catch (IOException | XmlPullParserException e) {
			Log.w(TAG, "Cannot read feed", e);
			if (state == JobState.RUNNING) {
				state = JobState.FAILED;
			}
		}
		return this;
	}

	/**
	 * Reads an RSS feed and adds a FILE track for each item with an enclosure.
	 */
	private void addFeed(String url) throws IOException, XmlPullParserException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(connection.getInputStream(), null);
			String title = null;
			String description = null;
			String enclosure = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT && state == JobState.RUNNING) {
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(tag)) {
						title = null;
						description = null;
						enclosure = null;
					} else if ("title".equals(tag)) {
						title = parser.nextText();
					} else if ("description".equals(tag)) {
						description = parser.nextText();
					} else if ("enclosure".equals(tag)) {
						enclosure = parser.getAttributeValue(null, "url");
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosure != null) {
					tracks.add(new AudioItem(enclosure, title, description, TrackType.FILE));
				}
				event = parser.next();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The playlist, created now unless setCreationTime was given; null if a feed could not be
	 * read.
	 */
	public Playlist build() {
		if (state == JobState.FAILED) {
			return null;
		}
		Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(tracks));
		playlist.description = description;
		playlist.author = author;
		playlist.coverArt = coverArt;
		playlist.activityClassName = activityClassName;
		playlist.createdAt = (createdAt != 0) ? createdAt : System.currentTimeMillis();
		playlist.version = version;
		playlist.setPlayOrder(playOrder);
		playlist.setRepeatMode(repeatMode);
		return playlist;
	}

	public void cancel() { state = JobState.CANCELLED; }
	public boolean isCancelled() { return state == JobState.CANCELLED; }
	public boolean isPending() { return state == JobState.PENDING; }
	public boolean isRunning() { return state == JobState.RUNNING; }
}
