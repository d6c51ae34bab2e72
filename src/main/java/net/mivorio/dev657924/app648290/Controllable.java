/*
 * Declares something that can be started and can report whether it is running.
 */
package net.mivorio.dev657924.app648290;

public interface Controllable {
    void start();

    boolean isRunning();
}
