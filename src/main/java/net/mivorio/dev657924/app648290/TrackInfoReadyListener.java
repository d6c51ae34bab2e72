/*
 * Receives fetched track info and fills the owner's dialog fields from it and from the item, then
 * shows the track info dialog with the scroll position reset. It first closes the progress dialog
 * and clears the pending task and item.
 */
package net.mivorio.dev657924.app648290;

final class TrackInfoReadyListener implements TrackInfoTask.Listener {
	private final Audio178989 owner;
	private final AudioItem item;
	
	TrackInfoReadyListener(Audio178989 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio178989.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // When trackInfo is null, artist, album and year become empty strings, so the dialog shows
        // only the title and description.
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields must be filled before showDialog runs.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
		owner.showDialog(Audio178989.DIALOG_TRACK_INFO);
	}
}
