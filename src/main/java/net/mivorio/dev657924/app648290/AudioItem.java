/*
 * Holds one playable track's URI, texts and TrackType, and marshals them to a Parcel. fromString
 * decides the type from a config entry or, failing that, from the URI's form. equals and hashCode
 * cover only uri, title, description and trackType, while isSameTrack compares non-empty URIs
 * alone. That is what AudioService uses to decide whether a play request targets the loaded track.
 */
package net.mivorio.dev657924.app648290;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an asset name relative to the playlist folder, or an http(s) URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * isAsset and isDownloadable read ASSET and FILE; a STREAM or PLAYLIST item is never
	 * downloadable.
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		/** An unresolved playlist URL plays as a stream too. */
		public boolean isLiveStream() {
			return this == STREAM || this == PLAYLIST;
		}

		/**
		 * Parses a track_types entry, case-insensitive. An empty or unknown type is inferred from
		 * the uri: a .m3u/.m3u8/.pls file is a PLAYLIST, another http(s) uri a FILE, anything else
		 * an ASSET.
		 */
		public static TrackType fromString(String type, String uri) {
			if (type != null) {
				for (TrackType t : values()) {
					// The entry is trimmed and compared case-insensitively, so " Stream " gives
					// STREAM.
					if (t.name().equalsIgnoreCase(type.trim())) {
						return t;
					}
				}
			}
			if (uri == null) {
				return ASSET;
			}
			if (Playlist.isPlaylistUri(uri)) {
				return PLAYLIST;
			}
			return isRemote(uri) ? FILE : ASSET;
		}
	}

	public String uri = "";
	public String title = "";
	public String description = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType trackType = TrackType.FILE;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		// Null texts become "", so later code can call length() and equals() without checking for
		// null.
		this.uri = nonNull(uri);
		this.title = nonNull(title);
		this.description = nonNull(description);
		this.trackType = trackType;
	}

	static String nonNull(String s) {
		return s != null ? s : "";
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	static boolean isRemote(String uri) {
		// Only these two lowercase prefixes count as remote; any other scheme counts as local.
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isRemote() {
		return isRemote(uri);
	}

	/** A remote file (not a stream) that the audio cache can download. */
	public boolean isDownloadable() {
		return trackType == TrackType.FILE && isRemote();
	}

	public boolean isSameTrack(AudioItem other) {
		// An empty uri never matches, so two items that both have "" are never the same track.
		return other != null && uri.length() > 0 && uri.equals(other.uri);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// artist, album and year play no part in equality, so items differing only in those are
		// equal; hashCode uses the same four fields to stay consistent with this.
		return uri.equals(other.uri) && title.equals(other.title)
				&& description.equals(other.description) && trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		return ((uri.hashCode() * 31 + title.hashCode()) * 31 + description.hashCode()) * 31 + trackType.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the reads in createFromParcel below.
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
			// The FILE passed here is only a placeholder for the constructor; the real type is
			// read four reads later.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.FILE);
			item.artist = nonNull(in.readString());
			item.album = nonNull(in.readString());
			item.year = nonNull(in.readString());
			// valueOf accepts only an exact constant name, matching what writeToParcel stored with
			// name().
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
