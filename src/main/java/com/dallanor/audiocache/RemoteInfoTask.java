/*
 * Reads a remote track's tags off the main thread and hands them to the MetadataCallback given at
 * construction. doInBackground opens only the first URL passed to execute with
 * MediaMetadataRetriever and builds a TrackMetadata from its title, artist, album and year.
 * onPostExecute then delivers it on the main thread. Cancelling clears the callback, so a
 * cancelled task's result reaches no one.
 */
package com.dallanor.audiocache;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a remote track's tags from its URL, as MetadataTask does for an asset. Delivers
 * TrackMetadata.empty() when the URL cannot be read.
 */
public class RemoteInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {
	public RemoteInfoTask(MetadataCallback listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only urls[0] is read, and it is opened with an empty header map.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			// When the track has no artist tag, the album artist is used in its place.
			return new MetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).build();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				// The finally block also runs after the return in the try, so the retriever is
				// released whether extraction succeeded or failed.
				retriever.release();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		return TrackMetadata.empty();
	}

	@Override
	protected void onCancelled() {
		// A cancelled task never calls back.
		listener = null;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (!isCancelled() && listener != null) {
			listener.onMetadata(metadata);
		}
	}

	private MetadataCallback listener;
}
