/*
 * Does for Audio178991 what Audio178990ShowInfoRunnable does for Audio178990: closes dialog 3,
 * fills the trackInfo fields from the item alone and shows dialog 2.
 */
package net.mivorio.dev657924.app648290;

final class Audio178991ShowInfoRunnable implements Runnable {
	final Audio178991 audio;
	final AudioItem item;
	
	Audio178991ShowInfoRunnable(Audio178991 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
			// Clearing these marks no lookup as pending; the blank fields replace any earlier
			// item's details.
			audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}

}
