/*
 * Provides static helpers that read resource ids, text colours and alpha from a Context's theme,
 * so views can match the theme they sit in.
 */
package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
final class ThemeUtils {

    /** Text colour used when a theme gives none. */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id that the theme attribute points at, or 0 if it is not set. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed to the final resource
        // id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // Returns a new wrapper on each call; a caller can reuse it for several of the getters
        // below.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, e.g. the title colour of a toolbar theme. */
    static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, DEFAULT_TEXT_COLOR);
        } finally {
            // The TypedArray is recycled in finally, even when getColor throws.
            a.recycle();
        }
    }

    /** activeColor with its alpha scaled by the theme's disabledAlpha (0.5 if unset). */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // Only the alpha byte changes. Example: 0xFF336699 with alpha 0.5 gives round(255 × 0.5) =
        // 128, so the result is 0x80336699.
        return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }

    /** The colour of a theme attribute, or 0 if it is not set. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal colour in the theme is stored in data, while a colour resource, such as a
        // state list, is read through its id; a 0 result cannot be told apart from transparent
        // black.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
