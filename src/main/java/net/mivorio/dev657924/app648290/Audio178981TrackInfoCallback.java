package net.mivorio.dev657924.app648290;

final class Audio178981TrackInfoCallback implements TrackInfoTask.Listener
{

	final Audio178981 outer;
	final AudioItem item;

	Audio178981TrackInfoCallback(Audio178981 audio178981, AudioItem audioitem)
	{
		outer = audio178981;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the track info.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared on every call so no value from an earlier track is left showing.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
