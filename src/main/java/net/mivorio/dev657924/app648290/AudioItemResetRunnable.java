/*
 * Clears the pending track info lookup, closes dialog 3 and shows dialog 2 with only the item's
 * title and description filled in. Artist, album, year and the shoutcast field are set empty.
 */
package net.mivorio.dev657924.app648290;

final class AudioItemResetRunnable implements Runnable {
	final Audio178987 audio;
	final AudioItem item;

	AudioItemResetRunnable(Audio178987 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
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
