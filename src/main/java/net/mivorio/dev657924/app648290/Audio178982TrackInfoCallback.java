/*
 * Listener for a finished TrackInfoTask that closes dialog 3, clears the activity's task and
 * pending item, copies the item's title and description plus the result's artist, album and year
 * into the activity's fields, and opens dialog 2.
 */
package net.mivorio.dev657924.app648290;

final class Audio178982TrackInfoCallback implements TrackInfoTask.Listener {
    final Audio178982 audio;
    final AudioItem item;

    Audio178982TrackInfoCallback(Audio178982 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, the same values
        // Audio178982ShowInfoRunnable sets.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is always cleared here, whatever the result holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
