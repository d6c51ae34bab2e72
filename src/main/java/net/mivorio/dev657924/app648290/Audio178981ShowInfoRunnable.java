package net.mivorio.dev657924.app648290;

final class Audio178981ShowInfoRunnable implements Runnable
{

	final Audio178981 outer;
	final AudioItem item;

	Audio178981ShowInfoRunnable(Audio178981 audio178981, AudioItem audioitem)
	{
		outer = audio178981;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
