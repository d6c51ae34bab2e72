/*
 * Adds a prepared flag to MediaPlayer and reports seek support from it.
 */
package net.mivorio.dev657924.app648290;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of AudioService. Seeking needs a prepared source with a known length, so a live
 * stream cannot seek.
 */
final class AudioPlayer extends MediaPlayer implements MediaActions {

    boolean prepared;

    @Override
    public boolean supports(Action action) {
        // prepared is tested first, so getDuration is never called on an unprepared player.
        return action == Action.SEEK_TO && prepared && getDuration() > 0;
    }
}
