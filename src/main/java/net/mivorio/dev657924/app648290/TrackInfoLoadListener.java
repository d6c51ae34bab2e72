/*
 * Adapts MetadataLoader callbacks for one AudioItem to Audio178991, where results go to
 * onTrackInfoResult and errors can only update lastBadHtml.
 */
package net.mivorio.dev657924.app648290;

final class TrackInfoLoadListener implements MetadataLoader.ResultListener {
	final Audio178991 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio178991 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the url. Every other error is ignored.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(TrackInfo info) {
		// The item captured at construction is passed along, so the activity knows which track the
		// info belongs to.
		audio.onTrackInfoResult(item, info);
	}

}
