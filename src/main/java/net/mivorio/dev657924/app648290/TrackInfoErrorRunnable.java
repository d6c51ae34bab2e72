/*
 * Closes the progress dialog for getting track info and shows a long toast saying the track info
 * could not be fetched.
 */
package net.mivorio.dev657924.app648290;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio178989 owner;
	
	TrackInfoErrorRunnable(Audio178989 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio178989.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
