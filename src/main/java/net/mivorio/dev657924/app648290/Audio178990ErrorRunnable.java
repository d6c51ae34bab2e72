/*
 * Closes dialog 3 on the bound Audio178990 and shows a long unable_to_get_track_info toast instead
 * of any track details.
 */
package net.mivorio.dev657924.app648290;

import android.widget.Toast;

final class Audio178990ErrorRunnable implements Runnable {

    final Audio178990 audio;

    Audio178990ErrorRunnable(Audio178990 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // On failure, dialog 3 is closed and a long toast replaces dialog 2.
        audio.removeDialog(3);
        // The activity serves as the toast's context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
