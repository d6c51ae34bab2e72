/*
 * Closes dialog 3 on the Audio178987 instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev657924.app648290;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
	final Audio178987 audio;

	AudioTrackInfoErrorRunnable(Audio178987 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
