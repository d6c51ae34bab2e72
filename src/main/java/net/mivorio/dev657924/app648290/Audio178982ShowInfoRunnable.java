/*
 * Runnable that fills the activity's track-info fields from one AudioItem alone and opens dialog
 * 2, with artist, album, year and shoutcast left as empty strings.
 */
package net.mivorio.dev657924.app648290;

final class Audio178982ShowInfoRunnable implements Runnable {
    final Audio178982 audio;
    final AudioItem item;

    Audio178982ShowInfoRunnable(Audio178982 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The task and pending item are cleared so the activity no longer holds a lookup for this
        // item.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset and showingTrackInfo are set before showDialog(2), so both already
        // hold when the dialog opens.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
