package net.mivorio.dev657924.app648290;

final class Audio178981TrackInfoListener implements MetadataLoader.ResultListener
{

	final Audio178981 audio;
	final AudioItem item;

	Audio178981TrackInfoListener(Audio178981 audio178981, AudioItem audioitem)
	{
		audio = audio178981;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 record the URL on the activity; all other codes are ignored.
		switch (code)
		{
			default:
				break;

			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
		}
	}

	@Override
	public final void onResult(TrackInfo trackinforesult)
	{
		audio.showTrackInfo(item, trackinforesult);
	}
}
