/*
 * Takes a TrackInfoTask result for one item and fills the activity's track-info fields as
 * Audio178985ShowInfoRunnable does, except that artist, album and year come from the result. It
 * clears the pending task, removes dialog 3, resets the scroll and opens dialog 2.
 */
package net.mivorio.dev657924.app648290;

final class Audio178985TrackInfoCallback
	implements TrackInfoTask.Listener
{
	final Audio178985 audio;
	final AudioItem item;

	Audio178985TrackInfoCallback( Audio178985 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		audio.removeDialog( 3 );
		audio.infoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and year, matching the blanks set
		// when no lookup is made.
		if ( trackInfo != null )
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
