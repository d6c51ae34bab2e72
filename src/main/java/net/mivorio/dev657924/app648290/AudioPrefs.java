/*
 * Answers AudioService and AudioCacheService's questions about whether the cache can be used.
 */
package net.mivorio.dev657924.app648290;

import android.os.Environment;

/**
 * The audio cache settings. The app has no settings screen for them, so the cache and the automatic
 * restart of queued downloads are always on.
 */
final class AudioPrefs {

    /** The cache lives on external storage, so it is available while that is mounted. */
    static boolean isCacheAvailable() {
        // Checks only that external storage is mounted, where getExternalFilesDir points.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
