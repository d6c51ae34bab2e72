/*
 * Holds one buffered-percentage figure and tests it against a threshold.
 */
package net.mivorio.dev657924.app648290;

/**
 * How much of the current source the player has buffered, in percent. Assets and local files are
 * fully buffered.
 */
final class StreamCache {

    int bufferedPercent;

    boolean isReady(int percent) {
        // Example: with 40 buffered, isReady(50) is false and isReady(40) is true.
        return bufferedPercent >= percent;
    }
}
