package net.mivorio.dev657924.app648290;

final class Audio178981TrackInfoCallback implements TrackInfoCallback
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
		Audio178981.access$5100(outer);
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
		Audio178981.access$4800(outer);
		outer.showingTrackInfo = true;
		Audio178981.access$5300(outer);
		outer.showDialog(2);
	}
}
