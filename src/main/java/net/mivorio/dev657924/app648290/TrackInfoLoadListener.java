package net.mivorio.dev657924.app648290;

final class TrackInfoLoadListener implements MetadataLoader.ResultListener {
	final Audio178991 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio178991 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onError(String exceptionName, int status) {
		// Only statuses -3 and -1 record the exception name. Every other error is ignored.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadHtml = exceptionName;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 ti) {
		audio.onTrackInfoResult(item, ti);
	}

}
