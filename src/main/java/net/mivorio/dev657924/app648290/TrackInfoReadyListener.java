package net.mivorio.dev657924.app648290;

final class TrackInfoReadyListener implements InfoListener {
	private final Audio178989 owner;
	private final AudioItem item;
	
	TrackInfoReadyListener(Audio178989 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoReady(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
        owner.createDialog();
        owner.trackInfoTitle = item.title;
        // A null trackInfo clears these fields, so nothing carries over from a previous track.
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
        // The fields must be filled before replaceBreaks and configureDialog run.
        owner.replaceBreaks();
        owner.showingTrackInfo = true;
        owner.configureDialog();
		owner.showDialog(2);
	}
}
