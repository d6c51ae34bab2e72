/*
 * Receives a TrackInfoTask result for one AudioItem, clears the pending lookup state on
 * Audio178991, fills its track-info fields, and then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev657924.app648290;

final class ShowTrackInfoCallback implements TrackInfoTask.Listener {
	final Audio178991 audio;
	final AudioItem item;
	
	ShowTrackInfoCallback(Audio178991 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
			audio.removeDialog(3);
			audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
			audio.trackInfoTitle = item.title;
			// A null result still opens the dialog, with empty artist, album and year beside the
			// item's own title and description.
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
