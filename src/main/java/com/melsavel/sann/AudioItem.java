/*
 * Describes one playlist track and can be parcelled. The uri decides where it plays from:
 * isRemote, isAsset and isDownloadable classify it. normalizeUri and areSame treat two items as
 * the same track regardless of case, trailing slashes or surrounding spaces, while equals compares
 * every field.
 */
package com.melsavel.sann;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. A uri with a scheme ("http://...") is remote; any other uri names an asset
 * inside the playlist's folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track, as written in the Audio283310_track_types array.
	 */
	public enum TrackType {
		FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Unknown or empty text counts as a file.
		 */
		static TrackType fromString(String text) {
			if (text != null) {
				for (TrackType type : values()) {
					// Trimmed and case-insensitive, so " live_stream" reads as LIVE_STREAM.
					// createFromParcel, by contrast, uses valueOf on the exact name.
					if (type.name().equalsIgnoreCase(text.trim())) {
						return type;
					}
				}
			}
			return FILE;
		}
	}

	/**
	 * Returned by every call to empty(); its fields are final, so no holder can change it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this(uri, title, description, "", "", "", trackType);
	}

	public AudioItem(String uri, String title, String description, String artist, String album,
			String year, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return (uri != null) && uri.contains("://");
	}

	public boolean isAsset() {
		// An empty uri is neither remote nor an asset.
		return (uri != null) && (uri.length() > 0) && !isRemote();
	}

	/**
	 * Only remote files can be downloaded into the cache; a live stream never ends.
	 */
	public boolean isDownloadable() {
		return isRemote() && !trackType.isLiveStream();
	}

	/**
	 * Trims the uri and drops trailing slashes, so "http://host/a.mp3/ " and "http://host/a.mp3"
	 * name the same track.
	 */
	public static String normalizeUri(String uri) {
		String result = uri.trim();
		// Drops every trailing slash, so "a//" gives "a". Trimming runs first, so "a/ " gives "a"
		// as well.
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Two items are the same track when their normalized uris match, ignoring case.
	 */
	public static boolean areSame(AudioItem first, AudioItem second) {
		return (first != null) && (second != null) && (first.uri != null) && (second.uri != null)
				&& normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) other;
		// Compares every field, which is stricter than areSame, since areSame looks only at the
		// uri.
		return EqualityHelper.areEqual(uri, item.uri) && EqualityHelper.areEqual(title, item.title)
				&& EqualityHelper.areEqual(description, item.description)
				&& EqualityHelper.areEqual(artist, item.artist) && EqualityHelper.areEqual(album, item.album)
				&& EqualityHelper.areEqual(year, item.year) && (trackType == item.trackType);
	}

	@Override
	public int hashCode() {
		// Hashes only the uri; equal items always share it, so hashed collections agree with
		// equals.
		return (uri != null) ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel, which passes these strings to the
		// seven-argument constructor in the same order.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
