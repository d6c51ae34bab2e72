package net.mivorio.dev657924.app648290;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Audio178991 audio;
	final AudioItem item;
	
	ShowTrackInfoCallback(Audio178991 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
			audio.removeDialog(3);
			audio.dismissEqualizerDialog();
			audio.trackInfoTitle = item.title;
			// With no result, artist, album and year are cleared so values from an earlier track
			// do not show.
			if (ti != null) {
				audio.trackInfoArtist = ti.artist;
				audio.trackInfoAlbum = ti.album;
				audio.trackInfoYear = ti.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// All text fields and the flag are set before showDialog, so the dialog is built with
			// them.
			audio.adjustTrackInfoTextSize();
			audio.showingTrackInfo = true;
			audio.resetTrackInfoDialog();
			audio.showDialog(2);
		}

}
