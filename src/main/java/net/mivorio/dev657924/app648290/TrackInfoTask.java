package net.mivorio.dev657924.app648290;

public interface TrackInfoTask {
    /**
     * Asks the task to cancel; mayInterruptIfRunning covers work already in progress.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
