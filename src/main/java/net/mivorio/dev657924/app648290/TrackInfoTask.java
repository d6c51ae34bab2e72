package net.mivorio.dev657924.app648290;

public interface TrackInfoTask {
    /**
     * Asks the task to cancel; mayInterruptIfRunning covers work already in progress.
     */
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Gets the result once, on the main thread: the filled TrackInfo, or TrackInfo.empty() or null
     * when the lookup failed. Not called after cancel.
     */
    interface Listener {
        void onTrackInfo(TrackInfo info);
    }
}
