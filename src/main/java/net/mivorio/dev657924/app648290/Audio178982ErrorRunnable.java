/*
 * Runnable that closes the activity's dialog 3 and then shows a long toast from the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev657924.app648290;

import android.widget.Toast;

final class Audio178982ErrorRunnable implements Runnable {
    final Audio178982 audio;

    Audio178982ErrorRunnable(Audio178982 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast so it does not stay open over the error message.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
