/*
 * Handles MetadataLoader callbacks for one item: error statuses may record the failing URL on the
 * activity, and a result goes to Audio178990.showTrackInfo.
 */
package net.mivorio.dev657924.app648290;

/**
 * Listener bound to one activity and one item.
 */
final class Audio178990TrackInfoListener implements MetadataLoader.ResultListener {

    final Audio178990 audio;
    final AudioItem item;

    Audio178990TrackInfoListener(Audio178990 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String currentUrl, int status) {
        // Only statuses -3 and -1 record the URL; all others are ignored.
        switch (status) {
            case -3:
            case -1:
                // A later error with one of these statuses overwrites the URL recorded earlier.
                audio.lastBadHtml = currentUrl;
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo result) {
        // The item captured at construction is passed along, so the result stays tied to the item
        // it was requested for.
        audio.showTrackInfo(item, result);
    }
}
