package com.dallanor.audiocache;

/**
 * Collects the values MediaMetadataRetriever.extractMetadata returns (null when a tag is missing)
 * into a TrackMetadata. Duration and genre are taken but not kept: no screen shows them.
 */
public class MetadataBuilder {
	public MetadataBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public MetadataBuilder setArtist(String artist) {
		this.artist = artist;
		return this;
	}

	public MetadataBuilder setAlbum(String album) {
		this.album = album;
		return this;
	}

	public MetadataBuilder setYear(String year) {
		this.year = year;
		return this;
	}

	public MetadataBuilder setDuration(String duration) {
		return this;
	}

	public MetadataBuilder setGenre(String genre) {
		return this;
	}

	public TrackMetadata build() {
		return new TrackMetadata(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(year));
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}

	private String title;
	private String artist;
	private String album;
	private String year;
}
