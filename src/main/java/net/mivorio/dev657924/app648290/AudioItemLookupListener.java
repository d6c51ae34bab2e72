package net.mivorio.dev657924.app648290;

/**
 * Receives the track info lookup callbacks for an audio item.
 */
final class AudioItemLookupListener implements MetadataLoader.ResultListener {
	final Audio178987 audio;
	final AudioItem item;

	AudioItemLookupListener(Audio178987 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Errors with any other status are dropped, and lastBadHtml keeps its earlier value.
	 */
	@Override
	public final void onError(String url, int status) {
		switch (status) {
		// Only these lookup statuses keep the reported text
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

	/**
	 * The result is shown against the item this listener was built for.
	 */
	@Override
	public final void onResult(TrackInfo result) {
		audio.showTrackInfoDialog(item, result);
	}
}
