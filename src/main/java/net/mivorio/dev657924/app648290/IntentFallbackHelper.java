/*
 * Constant answers: chooser support is always reported and no fallback exists, so hasFallback is
 * false and launchFallback does nothing.
 */
package net.mivorio.dev657924.app648290;

import android.app.Activity;

/**
 * What the photo screens do when the "set as" chooser is missing. Every supported device has the
 * ACTION_ATTACH_DATA chooser, and there is no other fallback than the screens' own direct
 * WallpaperManager path.
 */
final class IntentFallbackHelper {

    static boolean hasChooserSupport() {
        return true;
    }

    static boolean hasFallback() {
        return false;
    }

    static void launchFallback(Activity activity) {
    }
}
