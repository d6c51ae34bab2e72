package net.mivorio.dev657924.app648290;

/**
 * Listener bound to one activity and one item.
 */
final class Audio178990$16 implements TrackInfoLoader.TrackInfoListener {

    final Audio178990 audio;
    final AudioItem item;

    Audio178990$16(Audio178990 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatus(String currentUrl, int status) {
        // Only statuses -3 and -1 record the URL; all others are ignored.
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = currentUrl;
                break;
        }
    }

    @Override
    public final void onLoaded(TrackInfoResult result) {
        Audio178990.access$3000(audio, item, result);
    }
}
