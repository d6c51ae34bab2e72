package net.mivorio.dev657924.app648290;

/**
 * Forwards metadata lookup results for one item to the activity. Only response codes -1 and -3
 * keep the body in lastBadHtml; other codes are dropped.
 */
final class Audio178983TrackInfoListener implements MetadataLoader.ResultListener {
    final Audio178983 val$this$0;
    final AudioItem val$item;

    Audio178983TrackInfoListener(Audio178983 audio178983, AudioItem audioItem) {
        this.val$this$0 = audio178983;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.val$this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String responseBody, int responseCode) {
        switch (responseCode) {
            case -1:
            case -3:
                this.val$this$0.lastBadHtml = responseBody;
                return;
            default:
                return;
        }
    }
}
