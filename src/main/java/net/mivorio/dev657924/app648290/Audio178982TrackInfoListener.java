package net.mivorio.dev657924.app648290;

/**
 * Forwards metadata lookup results for one item to the activity. Only error codes -1 and -3
 * keep the stream's url in lastBadHtml; other codes are dropped.
 */
final class Audio178982TrackInfoListener implements MetadataLoader.ResultListener {
    final Audio178982 audio;
    final AudioItem item;

    Audio178982TrackInfoListener(Audio178982 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.audio.showTrackInfoDialog(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -1:
            case -3:
                this.audio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
