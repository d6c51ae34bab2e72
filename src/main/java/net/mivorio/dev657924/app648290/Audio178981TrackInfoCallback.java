/*
 * Receives a TrackInfoTask result and fills the activity's track-info fields: the title and
 * description come from the AudioItem, and artist, album and year come from the result when there
 * is one. It then clears the pending task and item, resets the scroll, closes dialog 3 and opens
 * dialog 2.
 */
package net.mivorio.dev657924.app648290;

final class Audio178981TrackInfoCallback implements TrackInfoTask.Listener
{

	final Audio178981 audio;
	final AudioItem item;

	Audio178981TrackInfoCallback(Audio178981 audio178981, AudioItem audioitem)
	{
		audio = audio178981;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping values left from an
		// earlier track.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
