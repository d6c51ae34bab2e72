/*
 * Passes a MetadataLoader result, together with the item this listener was made for, to
 * Audio178985.showTrackInfo. An error shows nothing; for codes -1 and -3 it only stores the URL in
 * the activity's lastBadHtml.
 */
package net.mivorio.dev657924.app648290;

final class Audio178985TrackInfoListener
	implements MetadataLoader.ResultListener
{
	final Audio178985 audio;
	final AudioItem item;

	Audio178985TrackInfoListener( Audio178985 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError( String url, int code )
	{
		// only these two error codes keep the stream's url
		switch( code )
		{
			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
		}
	}

	@Override
	public final void onResult( TrackInfo trackinfo2 )
	{
		audio.showTrackInfo( item, trackinfo2 );
	}
}
