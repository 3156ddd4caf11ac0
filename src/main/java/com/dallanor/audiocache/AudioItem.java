package com.dallanor.audiocache;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {
	public static AudioItem empty() { return null; }
	public static boolean isSameItem(AudioItem a, AudioItem b) { return false; }
	public String getTitle() { return null; }
	public String getArtist() { return null; }
	public String getAlbum() { return null; }
	public String getYear() { return null; }
	public String getDescription() { return null; }
	public String getUri() { return null; }
	public TrackType getTrackType() { return null; }
	public boolean isAsset() { return false; }
	public boolean isDownloadable() { return false; }
	public boolean hasShareableUrl() { return false; }
	public void setMetadata(TrackMetadata metadata) { }
	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel dest, int flags) { }
}
