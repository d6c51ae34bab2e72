/*
 * Lets a player say whether its current source can seek; SEEK_TO is the only action asked about.
 */
package net.mivorio.dev657924.app648290;

/**
 * What a player can do with its current source.
 */
public interface MediaActions {

    enum Action {
        SEEK_TO
    }

    boolean supports(Action action);
}
