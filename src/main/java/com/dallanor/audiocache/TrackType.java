package com.dallanor.audiocache;

/**
 * Kind of a playlist entry, named in the R.array.*_track_types arrays: an asset in the playlist's
 * folder, a file at a URL, a live stream, or a podcast feed that expands into files.
 */
public enum TrackType {
	ASSET("asset"), FILE("file"), LIVE_STREAM("stream"), FEED("feed");
	final String typeName;
	TrackType(String typeName) { this.typeName = typeName; }
	public boolean isLiveStream() { return this == LIVE_STREAM; }

	/**
	 * The type named in a track types array; an unknown name is a FILE.
	 */
	public static TrackType fromName(String name) {
		for (TrackType type : values()) {
			if (type.typeName.equals(name)) {
				return type;
			}
		}
		return FILE;
	}
}
