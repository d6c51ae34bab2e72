package net.mivorio.dev657924.app648290;

final class TrackLoadListener implements MetadataLoader.ResultListener {
	 private final Audio178989 owner;
	 private final AudioItem item;
	 
	 TrackLoadListener(Audio178989 owner, AudioItem item) {
		 this.owner = owner;
		 this.item = item;
	 }
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the response text. Other errors are ignored.
		switch (i) {
		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}
}
