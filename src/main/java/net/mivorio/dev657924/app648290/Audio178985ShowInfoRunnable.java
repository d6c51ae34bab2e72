/*
 * Shows track info built only from the item, with no lookup result. It clears the pending lookup
 * fields on the activity, takes the title and description from the item, blanks the other fields,
 * resets the scroll position and opens dialog 2.
 */
package net.mivorio.dev657924.app648290;

final class Audio178985ShowInfoRunnable
	implements Runnable
{
	final Audio178985 audio;
	final AudioItem item;

	Audio178985ShowInfoRunnable( Audio178985 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		audio.infoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
