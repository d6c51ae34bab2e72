/*
 * Closes dialog 3 on the given Audio178981 activity and shows a long toast saying track info could
 * not be fetched.
 */
package net.mivorio.dev657924.app648290;

import android.widget.Toast;

final class Audio178981ErrorRunnable implements Runnable
{

	final Audio178981 audio;

	Audio178981ErrorRunnable(Audio178981 audio178981)
	{
		audio = audio178981;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
