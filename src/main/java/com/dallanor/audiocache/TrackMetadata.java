package com.dallanor.audiocache;

public class TrackMetadata {
	public static TrackMetadata empty() { return null; }
	public String getTitle() { return null; }
	public String getArtist() { return null; }
	public String getAlbum() { return null; }
	public String getYear() { return null; }
}
