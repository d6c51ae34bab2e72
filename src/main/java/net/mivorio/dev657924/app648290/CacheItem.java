/*
 * Mutable record of one cached audio file, with public fields set directly by callers. empty()
 * gives status NONE, an empty path, position 0 and not saved.
 */
package net.mivorio.dev657924.app648290;

/**
 * One entry of the audio cache: whether the file is saved, its status, where it is stored and the
 * stored playback position.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean saved;
    public ItemStatus status = ItemStatus.NONE;
    public String filePath = "";
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
