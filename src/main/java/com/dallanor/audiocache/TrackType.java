package com.dallanor.audiocache;

public enum TrackType {
	ASSET("asset"), FILE("file"), LIVE_STREAM("stream"), FEED("feed");
	final String typeName;
	TrackType(String typeName) { this.typeName = typeName; }
	public boolean isLiveStream() { return this == LIVE_STREAM; }
	public static TrackType fromName(String name) { return FILE; }
}
