package com.dallanor.audiocache;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For an asset the URI is the file name in the playlist's folder,
 * otherwise it is the URL of the file or stream. Parcelable, as it travels in intents and saved
 * state.
 */
public class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	String title;
	String artist;
	String album;
	String year;
	String description;
	String uri;
	TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() { return EMPTY; }

	/**
	 * True for the same object, or for two items with the same URI and title.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && b != null && (a == b
				|| (TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title)));
	}

	public String getTitle() { return title; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getYear() { return year; }
	public String getDescription() { return description; }
	public String getUri() { return uri; }
	public TrackType getTrackType() { return trackType; }
	public boolean isAsset() { return trackType == TrackType.ASSET; }
	public boolean isDownloadable() { return trackType == TrackType.FILE; }
	public boolean hasShareableUrl() { return !isAsset(); }

	/**
	 * Takes the title, artist, album and year that the track's tags give; empty tags keep the
	 * item's own values.
	 */
	public void setMetadata(TrackMetadata metadata) {
		title = tagOr(metadata.getTitle(), title);
		artist = tagOr(metadata.getArtist(), artist);
		album = tagOr(metadata.getAlbum(), album);
		year = tagOr(metadata.getYear(), year);
	}

	private static String tagOr(String tag, String value) {
		return TextUtils.isEmpty(tag) ? value : tag;
	}

	@Override public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(trackType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
