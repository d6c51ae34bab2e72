/*
 * When the track info lookup finishes, closes dialog 3, clears the pending lookup on the
 * Audio178987 instance, fills its track info fields from the item and the result, and shows dialog
 * 2. A null result leaves artist, album and year empty.
 */
package net.mivorio.dev657924.app648290;

final class AudioItemInfoListener implements TrackInfoTask.Listener {
	final Audio178987 audio;
	final AudioItem item;

	AudioItemInfoListener(Audio178987 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
