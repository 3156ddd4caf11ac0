package com.dallanor.audiocache;

/**
 * The tags read from a track by MetadataTask or RemoteInfoTask; a missing tag is an empty string.
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata("", "", "", "");

	TrackMetadata(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The shared instance delivered when no tags could be read. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
}
