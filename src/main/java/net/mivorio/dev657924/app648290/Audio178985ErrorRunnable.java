/*
 * Runs on Audio178985 when a track-info lookup fails: it removes dialog 3 and shows a long toast
 * saying the track info could not be fetched.
 */
package net.mivorio.dev657924.app648290;

import android.widget.Toast;

final class Audio178985ErrorRunnable
	implements Runnable
{
	final Audio178985 audio;

	Audio178985ErrorRunnable( Audio178985 audio )
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
