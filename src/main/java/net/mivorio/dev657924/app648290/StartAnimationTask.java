/*
 * Defers starting an animation, usually by posting, and skips it once the view is gone.
 */
package net.mivorio.dev657924.app648290;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the animation on the view if the view is still attached.
 */
final class StartAnimationTask implements Runnable {

    private final View view;
    private final Animation animation;

    StartAnimationTask(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        // A view removed before this runs has no parent, so an animation posted earlier does
        // nothing.
        if (view.getParent() != null) view.startAnimation(animation);
    }
}
