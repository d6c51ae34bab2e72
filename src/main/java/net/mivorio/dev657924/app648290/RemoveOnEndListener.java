/*
 * Used as an AnimationListener to take a view away once its exit animation has finished.
 */
package net.mivorio.dev657924.app648290;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Hides the view when its animation ends, then removes it from its parent outside the draw pass.
 */
final class RemoveOnEndListener implements Animation.AnimationListener {

    private final View view;

    RemoveOnEndListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE first, so the view stops showing at once, even before the posted removal runs.
        view.setVisibility(View.GONE);
        // Posting defers removeView until the current traversal is done, so the parent's child
        // list does not change while it is being drawn.
        view.post(new Runnable() {
            @Override
            public void run() {
                // The view may already have been detached by the time this runs; then nothing is
                // done.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }
}
