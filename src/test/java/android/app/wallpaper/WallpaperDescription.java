// Test host only, stands in for an Android 16 (API 36) framework class. Robolectric 4.18.1's
// ShadowWallpaperManager names it in its method signatures, and android-all for API 35 lacks it,
// so WallpaperManager cannot be loaded under Robolectric without this empty class.
package android.app.wallpaper;

/**
 * Must keep this package and simple name, because the shadow's signatures are resolved by that
 * fully qualified name.
 */
public final class WallpaperDescription {
}
