package com.dallanor.audiocache;

public class StreamStatus {
	public static StreamStatus empty() { return null; }
	public String getCurrentSong() { return null; }
	public int getStatus() { return 0; }
	public int getCurrentListeners() { return 0; }
	public int getUniqueListeners() { return 0; }
	public int getPeakListeners() { return 0; }
	public int getMaxListeners() { return 0; }
	public int getBitrate() { return 0; }
}
