/*
 * An ImageView that tints its image with a ColorStateList applied as a color filter. The tint
 * comes from the styleable attribute at index 0 or from setImageTint. When the list is stateful,
 * drawableStateChanged picks the color again for the new state.
 */
package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    /**
     * SRC_IN keeps the image's shape and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet set) {
        super(context, set);
        applyAttributes(context, set, 0);
    }


    public TintableImageView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        applyAttributes(context, set, defStyle);
    }

    private void updateTint() {
        if (tint != null) {
            // Falls back to color 0 when the list has no entry that matches the current state.
            int color = tint.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }


    private void applyAttributes(final Context context, final AttributeSet set, final int defStyle) {
        try {
            // A null context skips attribute reading, which leaves the view untinted.
            if (context != null) {
                TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, set, R.styleable.TintableImageView, defStyle, 0);
                final int resId = ta.getResourceId(0, 0);
                // A resource id goes through AppCompatResources so themed color lists resolve.
                // Otherwise a color is read directly from the attribute.
                if (resId != 0) {
                    // lookup color state by resource so it can be themed.
                    tint = AppCompatResources.getColorStateList(context, resId);
                } else {
                    // otherwise just pull out the color state.
                    tint = ta.getColorStateList(0);
                }
                ta.recycle();

                updateTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    public final void setImageTint(final ColorStateList tint, final PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;

        // A null tint clears the filter, but the given mode is still stored for later.
        if (tint != null) {
            int color = tint.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list gives the same color in every state, so no update is needed.
        if (tint != null && tint.isStateful()) {
            updateTint();
        }
    }
}
