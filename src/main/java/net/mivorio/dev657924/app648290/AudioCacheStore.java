/*
 * The contract for the audio cache: per-URI position, status, file path and saved flag, plus the
 * cache folder and file naming. AudioCacheMap implements it in memory.
 */
package net.mivorio.dev657924.app648290;

/**
 * The audio cache as AudioCacheService and AudioCacheMap expose it. Each "file" argument is the
 * source URI of an item, used as the key.
 */
public interface AudioCacheStore {

    interface StoreListener {
        /**
         * AudioCacheMap calls this from setStatus only when the status changes; the first argument
         * is the source URI key.
         */
        void onStatusChanged(String filepath, CacheItem.ItemStatus status);
    }

    String getCachePath();

    /**
     * For an unknown key AudioCacheMap returns CacheItem.empty() instead of null, so callers need
     * no null check.
     */
    CacheItem getItem(String file);

    void setPosition(String file, int position);

    void setPosition(String file, int position, CacheItem.ItemStatus status);

    void setFilePath(String file, String filepath);

    void setStatus(String file, CacheItem.ItemStatus status);

    void setCached(String file, boolean done);

    void setListener(StoreListener listener);

    boolean contains(String file);

    boolean isCached(String file);

    CacheItem.ItemStatus getStatus(String file);

    String getFilePath(String file);

    String getFileName(String file);

    String createFilePath(String file);
}
