package net.mivorio.dev657924.app648290;

final class Audio178981TrackInfoListener implements MetadataLoader.ResultListener
{

	final Audio178981 outer;
	final AudioItem item;

	Audio178981TrackInfoListener(Audio178981 audio178981, AudioItem audioitem)
	{
		outer = audio178981;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the HTML on the activity; all other codes are ignored.
		switch (i)
		{
			default:
				break;

			case -3:
			case -1:
				outer.lastBadHtml = s;
				break;
		}
	}

	@Override
	public final void onResult(TrackInfo trackinforesult)
	{
		outer.showTrackInfo(item, trackinforesult);
	}
}
