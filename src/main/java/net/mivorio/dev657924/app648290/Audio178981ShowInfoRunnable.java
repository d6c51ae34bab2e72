/*
 * Fills the activity's track-info fields from the AudioItem alone, with artist, album, year and
 * Shoutcast text set empty, clears the pending task and item, resets the scroll, then swaps dialog
 * 3 for dialog 2.
 */
package net.mivorio.dev657924.app648290;

final class Audio178981ShowInfoRunnable implements Runnable
{

	final Audio178981 audio;
	final AudioItem item;

	Audio178981ShowInfoRunnable(Audio178981 audio178981, AudioItem audioitem)
	{
		audio = audio178981;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
