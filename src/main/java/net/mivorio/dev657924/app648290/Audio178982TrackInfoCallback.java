package net.mivorio.dev657924.app648290;

final class Audio178982TrackInfoCallback implements TrackInfoTask.Listener {
    final Audio178982 val$this$0;
    final AudioItem val$item;

    Audio178982TrackInfoCallback(Audio178982 audio178982, AudioItem audioItem) {
        this.val$this$0 = audio178982;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.val$this$0.removeDialog(3);
        this.val$this$0.trackInfoTask = null;
        this.val$this$0.pendingTrackItem = null;
        this.val$this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.val$this$0.trackInfoArtist = trackInfo.artist;
            this.val$this$0.trackInfoAlbum = trackInfo.album;
            this.val$this$0.trackInfoYear = trackInfo.year;
        } else {
            this.val$this$0.trackInfoArtist = "";
            this.val$this$0.trackInfoAlbum = "";
            this.val$this$0.trackInfoYear = "";
        }
        this.val$this$0.trackInfoShoutcast = "";
        this.val$this$0.trackInfoDescription = this.val$item.description;
        this.val$this$0.trackInfoScrollY = 0;
        this.val$this$0.showingTrackInfo = true;
        this.val$this$0.showDialog(2);
    }
}
