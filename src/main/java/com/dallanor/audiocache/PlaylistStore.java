/*
 * Serializes a Playlist to JSON in toJson and writes it to a private file in save, or reads the
 * file back through fromJson in load. Both set state to RUNNING and then DONE or FAILED, and the
 * saving flag tells isLoading from isSaving. Another thread can set state to CANCELLED during
 * load, which stops the read and skips parsing. toPlaylist returns the playlist from the last
 * load, or the one the constructor gave.
 */
package com.dallanor.audiocache;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist to a JSON file in the app's files and loads it back, as a job that the playlist
 * managers may cancel through state. The timestamp is the playlist's creation time, so the
 * managers can tell how old a saved playlist is.
 */
public class PlaylistStore {
	/**
	 * Volatile so that a cancel set on another thread is seen by the read loop in load.
	 */
	volatile JobState state = JobState.PENDING;
	/**
	 * Copied from the playlist's createdAt only after a load or save succeeds.
	 */
	long timestamp;
	private Playlist playlist;
	private boolean saving;

	public PlaylistStore() { }

	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the playlist saved under filename; FileNotFoundException when there is none.
	 */
	public void load(Context context, String filename) throws IOException {
		state = JobState.RUNNING;
		try {
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				// Ends at end of file or as soon as state leaves RUNNING; bytes read before a
				// cancel are dropped, since parsing is then skipped.
				for (int n; (n = in.read(buffer)) != -1 && state == JobState.RUNNING; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// When cancelled, state stays CANCELLED, the held playlist keeps its old value and no
			// exception is thrown.
			if (state == JobState.RUNNING) {
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				timestamp = playlist.createdAt;
				state = JobState.DONE;
			}
		} catch (IOException e) {
			// A missing file arrives here as FileNotFoundException, is marked FAILED and rethrown.
			state = JobState.FAILED;
			throw e;
		} catch (JSONException e) {
			state = JobState.FAILED;
			// JSON errors are wrapped so that callers handle one exception type.
			throw new IOException(e);
		}
	}

	public void save(Context context, String filename) throws IOException {
		state = JobState.RUNNING;
		saving = true;
		try {
			// The whole JSON is built before the file is opened, so a JSONException leaves any
			// existing file untouched.
			byte[] data = toJson(playlist).toString().getBytes("UTF-8");
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			timestamp = playlist.createdAt;
			state = JobState.DONE;
		} catch (IOException e) {
			state = JobState.FAILED;
			throw e;
		} catch (JSONException e) {
			state = JobState.FAILED;
			throw new IOException(e);
		}
	}

	public Playlist toPlaylist(Context context) { return playlist; }
	public boolean isCancelled() { return state == JobState.CANCELLED; }
	public boolean hasError() { return state == JobState.FAILED; }
	public boolean isLoading() { return state == JobState.RUNNING && !saving; }
	public boolean isSaving() { return state == JobState.RUNNING && saving; }

	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.getTracks()) {
			// org.json drops a key whose value is null, so a missing title or artist is left out
			// and read back as null by optString.
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.trackType.typeName)
					.put("artist", item.artist).put("album", item.album).put("year", item.year));
		}
		return new JSONObject().put("id", playlist.id).put("name", playlist.name)
				.put("description", playlist.description).put("author", playlist.author)
				.put("coverArt", playlist.coverArt).put("createdAt", playlist.createdAt)
				.put("version", playlist.version).put("activityClassName", playlist.activityClassName)
				.put("currentIndex", playlist.getCurrentIndex()).put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// uri, type, id, createdAt, version and currentIndex are required and throw JSONException
		// when absent; the other fields are optional.
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
					track.optString("description", null), TrackType.fromName(track.getString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
		playlist.description = json.optString("description", null);
		playlist.author = json.optString("author", null);
		playlist.coverArt = json.optString("coverArt", null);
		playlist.createdAt = json.getLong("createdAt");
		playlist.version = json.getInt("version");
		playlist.activityClassName = json.optString("activityClassName", null);
		// Play order and repeat mode are not saved, so a loaded playlist starts SEQUENTIAL with
		// repeat OFF.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}
}
