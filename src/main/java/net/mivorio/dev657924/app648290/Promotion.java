package net.mivorio.dev657924.app648290;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Base for a promotional view. The subclass supplies whether it is enabled, a layout id and code
 * that fills the inflated view. show inflates and fills the view and adds it to the parent. For
 * Slide.UP or Slide.DOWN, when Access.canShow allows it, show also schedules a slide-out animation
 * 20 seconds later, and a RemoveOnEndListener is attached to that animation. onAttached, onResume
 * and onPause are empty hooks that subclasses may override.
 */
public abstract class Promotion {

    boolean shown = false;
    Host host;
    private boolean dismissed = false;

    protected void onAttached(Activity activity) {
    }

    protected abstract boolean isEnabled();

    protected abstract int getLayoutId();

    protected abstract boolean fillView(Activity activity, View promotionView);

    protected void onResume(Activity activity) {
    }

    protected void onPause(Activity activity) {
    }

    public boolean show(Activity activity, ViewGroup parent, int slide) {
        // A null activity or parent returns false before anything is inflated or added.
        if (activity == null || parent == null)
            return false;

        final LayoutInflater inflater = activity.getLayoutInflater();
        final int layoutId = getLayoutId();
        View promotionView = null;

        if (isEnabled() && inflater != null) {
            // With a null root, layout_ attributes on the layout's root element are not applied,
            // so addView gives the view default layout params.
            promotionView = inflater.inflate(layoutId, null);

            if (promotionView != null) {
                // The result of fillView is ignored; the view is added whatever it returns.
                fillView(activity, promotionView);
            }
        }

        // Reached when the promotion is disabled, there is no inflater, or inflation produced
        // nothing.
        if (promotionView == null)
            return false;

        parent.addView(promotionView);

        if (slide == Slide.UP) {
            if (Access.canShow(activity)) {
                // slide the view out after a delay
                Handler handler = new Handler();

                // Moves along Y from 0 to -1.0 of the view's own height, sliding it up by its full
                // height over 500 ms.
                final TranslateAnimation animation =
                        new TranslateAnimation
                                (Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                animation.setDuration(500);
                animation.setInterpolator(new AccelerateInterpolator(1));
                animation.setAnimationListener(new RemoveOnEndListener(promotionView));

                // 20 * 1000 = 20000 ms. The Handler posts to the current thread's Looper, so show
                // must run on a thread that has one.
                handler.postDelayed(new StartAnimationTask(promotionView, animation), 20 * 1000);
            }
        } else if (slide == Slide.DOWN) {
            if (Access.canShow(activity)) {
                // slide the view out after a delay
                Handler handler = new Handler();

                // Same as the UP case, but it ends at +1.0, so the view slides down by its full
                // height.
                final TranslateAnimation animation =
                        new TranslateAnimation
                                (Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setDuration(500);
                animation.setInterpolator(new AccelerateInterpolator(1));
                animation.setAnimationListener(new RemoveOnEndListener(promotionView));

                handler.postDelayed(new StartAnimationTask(promotionView, animation), 20 * 1000);
            }
        }

        // For other slide values, the view is added and left in place with no scheduled removal.
        return true;
    }
}
