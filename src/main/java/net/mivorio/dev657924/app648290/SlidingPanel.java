package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A panel that shows at the bottom of a RelativeLayout parent and hides again. It can slide in
 * from below, or slide down with a fade added on the way out. The animation duration comes from
 * the styleable attribute at index 0 and defaults to 300 ms. When hiding with animation, the
 * switch to GONE waits for animationListener at the end of the animation.
 */
public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean shown = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // A missing attribute keeps the 300 ms default. The TypedArray must be recycled after
        // reading.
        duration = ta.getInt(0, duration);
        ta.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public final void setShown(boolean shown, boolean animate) {

        // Nothing happens when the state is unchanged, so repeated calls do not restart
        // animations. Because shown starts false, an early setShown(false, ...) does nothing.
        if (shown == this.shown)
            return;

        // This is computed before any change: it records whether any part of the panel is on
        // screen right now.
        boolean wasShown = getLocalVisibleRect(new Rect());
        TranslateAnimation animation = null;
        AnimationSet set = new AnimationSet(true);
        this.shown = shown;

        if (this.shown) {
            // These params replace the current ones and only take effect inside a RelativeLayout
            // parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(params);
            setVisibility(View.VISIBLE);

            if (animate)
                animation = new TranslateAnimation(0, 0, getHeight(), 0);

        } else if (animate && wasShown) {
            // Slides down by its own height while the fade runs in the same set. Visibility stays
            // as it is until the listener sets GONE.
            animation = new TranslateAnimation(0, 0, 0, getHeight());
            animation.setAnimationListener(animationListener);
            set.addAnimation(fadeAnimation);
        } else {
            // This covers a hide without animation, or a hide when the panel is already off
            // screen, so it hides at once.
            setVisibility(View.GONE);
        }

        if (animate && animation != null) {
            set.addAnimation(animation);
            // The set's duration and its shared interpolator override those of the loaded fade
            // animation.
            set.setDuration(duration);
            set.setInterpolator(new AccelerateInterpolator(1));
            startAnimation(set);
        }
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int value;

        SavedState(Parcel in) {
            super(in);
            // Reads the int after the superclass state, matching the order in writeToParcel.
            this.value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
