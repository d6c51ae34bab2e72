/*
 * Holds a lookup result as public, mutable fields: file tags, or stream counters. songTitle can be
 * set only from the same package; other code reads it through getSongTitle. empty() hands out one
 * instance built at class load, so code must never fill that instance in.
 */
package net.mivorio.dev657924.app648290;

/**
 * The result of a track-info lookup: the tags of a file, or the status page of a live stream.
 */
public final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    /** File tags; null when the file has none. */
    public String title;
    public String artist;
    public String album;
    public String year;

    /** Stream status: 0 means the server is offline. Bitrate in kbit/s. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    String songTitle = "";

    /** The song the stream is playing; "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared "no data" result; callers compare with it by reference. */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
