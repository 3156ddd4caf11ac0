package com.dallanor.audiocache;

/**
 * A live stream server's status, from the SHOUTcast status page line
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
 * (the song title may itself hold commas).
 */
public class StreamStatus {
	private static final StreamStatus EMPTY = new StreamStatus("0,0,0,0,0,0,");

	/** Throws NumberFormatException or ArrayIndexOutOfBoundsException when the line is not a status line. */
	StreamStatus(String line) {
		String[] values = line.split(",", 7);
		currentListeners = Integer.parseInt(values[0].trim());
		status = Integer.parseInt(values[1].trim());
		peakListeners = Integer.parseInt(values[2].trim());
		maxListeners = Integer.parseInt(values[3].trim());
		uniqueListeners = Integer.parseInt(values[4].trim());
		bitrate = Integer.parseInt(values[5].trim());
		currentSong = values[6].trim();
	}

	/** The shared instance delivered when the status could not be read; callers compare by identity. */
	public static StreamStatus empty() {
		return EMPTY;
	}

	public String getCurrentSong() {
		return currentSong;
	}

	public int getStatus() {
		return status;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getBitrate() {
		return bitrate;
	}

	private final String currentSong;
	private final int status;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;
}
