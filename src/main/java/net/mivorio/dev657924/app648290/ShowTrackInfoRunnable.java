/*
 * Shows the track info dialog for an item using only its title and description. It closes the
 * progress dialog, clears the owner's pending task and item, and blanks the artist, album, year
 * and shoutcast fields before showing it.
 */
package net.mivorio.dev657924.app648290;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audio178989 owner;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audio178989 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio178989.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
		owner.showDialog(Audio178989.DIALOG_TRACK_INFO);
	}
}
