/*
 * Runs a callback repeatedly on a Handler created by the constructor, first after interval ms and
 * then every interval ms after that. The tick Runnable runs the callback and reposts itself, start
 * posts the first tick once, and stop removes any pending tick.
 */
package net.mivorio.dev657924.app648290;

import android.os.Handler;

public final class BlinkTimer {

    Handler handler;
    Runnable callback;
    private boolean running;
    Runnable tick;
    int interval = 500;

    public BlinkTimer(final Runnable callback) {
        this.callback = callback;

        tick = new Runnable() {
            @Override
            public void run() {
                // Run the callback and queue up our next run.
                if (BlinkTimer.this.callback != null) {
                    BlinkTimer.this.callback.run();
                    // The repost sits inside the null check, so a null callback ends the cycle
                    // after one tick.
                    handler.postDelayed(tick, interval);
                }
            }
        };

        handler = new Handler();
    }

    public final void start() {
        // The running flag stops a second start from queueing a second, parallel tick chain.
        if (!running) {
            handler.postDelayed(tick, interval);
            running = true;
        }
    }

    public final void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }

}
