/*
 * Keeps decoded drawables in one process-wide LRU cache keyed by asset path. PhotoViewerFragment
 * reads and fills it directly through get and put. loadBitmap instead gives a miss to a
 * ThumbnailLoadTask, which per the method comment caches the result itself.
 */
package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/** Decoded photos and thumbnails by asset path, kept within an eighth of the heap. */
final class BitmapCache {

    private static BitmapCache instance;

    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return value.getBitmap().getByteCount() / 1024;
                }
            };

    private BitmapCache() {
    }

    /**
     * Lazily creates the one shared instance; synchronized so two first callers cannot create two
     * caches.
     */
    static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /** Returns the cached drawable, or else starts the task (which caches and shows it) and returns null. */
    BitmapDrawable loadBitmap(String key, ThumbnailLoadTask task) {
        // On a hit the task is never started, so the caller shows the returned drawable itself.
        BitmapDrawable drawable = get(key);
        if (drawable == null) {
            task.execute();
        }
        return drawable;
    }

    BitmapDrawable get(String key) {
        return cache.get(key);
    }

    void put(String key, BitmapDrawable drawable) {
        cache.put(key, drawable);
    }
}
