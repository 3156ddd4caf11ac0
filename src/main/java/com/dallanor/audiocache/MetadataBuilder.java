package com.dallanor.audiocache;

public class MetadataBuilder {
	public MetadataBuilder setTitle(String v) { return this; }
	public MetadataBuilder setArtist(String v) { return this; }
	public MetadataBuilder setAlbum(String v) { return this; }
	public MetadataBuilder setYear(String v) { return this; }
	public MetadataBuilder setDuration(String v) { return this; }
	public MetadataBuilder setGenre(String v) { return this; }
	public TrackMetadata build() { return null; }
}
