/*
 * Passes a loaded TrackInfo to the owner together with its item. On an error, it stores the
 * failing url in the owner's lastBadHtml only for some codes.
 */
package net.mivorio.dev657924.app648290;

final class TrackLoadListener implements MetadataLoader.ResultListener {
	 private final Audio178989 owner;
	 private final AudioItem item;
	 
	 TrackLoadListener(Audio178989 owner, AudioItem item) {
		 this.owner = owner;
		 this.item = item;
	 }
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url. Other errors are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
}
