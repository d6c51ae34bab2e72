/*
 * Closes dialog 3 on Audio178991 and shows a long toast saying that track info could not be
 * fetched.
 */
package net.mivorio.dev657924.app648290;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio178991 audio;
	
	TrackInfoFailedRunnable(Audio178991 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

}
