/*
 * Constant answers, with no stored setting behind them: isWallpaperDisabled is always false.
 */
package net.mivorio.dev657924.app648290;

/** Switches for optional features. */
final class FeatureFlags {

    /** The photo screens offer "set as wallpaper". */
    static boolean isWallpaperDisabled() {
        return false;
    }
}
