package net.mivorio.dev657924.app648290;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio178991 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio178991 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
			audio.dismissEqualizerDialog();
			audio.resetTrackInfoDialog();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.adjustTrackInfoTextSize();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}

}
